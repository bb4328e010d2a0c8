/*
 * Callback for a sample click that passes the sender, a one-value event enum and untyped data.
 */
package com.flipkart.listeners;

public interface onNewSampleClickListener {

	public static enum TEvent { EEventSampleClick, };
	public void onSampleClick(Object aSender, TEvent aEvent, Object aData);
}
