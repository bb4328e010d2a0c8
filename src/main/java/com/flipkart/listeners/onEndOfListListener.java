/*
 * Single no-argument callback for reaching the end of a list.
 */
package com.flipkart.listeners;

public interface onEndOfListListener {
	public void onListComplete();
}
