/*
 * Single no-argument callback for the end of a song.
 */
package com.flipkart.listeners;

public interface OnSongCompleteListener {
	public void onSongComplete();
}
