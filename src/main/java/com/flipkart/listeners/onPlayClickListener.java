/*
 * Callback for a play click that passes the sender, a one-value event enum and untyped data.
 */
package com.flipkart.listeners;

public interface onPlayClickListener {

	public static enum TEvent { EEventClickPlay, }
	public void onPlayClick(Object aSender, TEvent aEvent, Object aData);
	
}
