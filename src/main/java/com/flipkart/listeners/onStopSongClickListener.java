/*
 * Callback for a stop click that passes the sender, a one-value event enum and untyped data.
 */
package com.flipkart.listeners;

public interface onStopSongClickListener {
	public static enum TEvent{EEventStopPlay,}
	public void onStopSongClick(Object aSender, TEvent aEvent, Object aData);

}
