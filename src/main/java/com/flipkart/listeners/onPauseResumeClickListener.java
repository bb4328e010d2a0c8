/*
 * Callback for a pause or resume click that passes the sender, a one-value event enum and untyped
 * data.
 */
package com.flipkart.listeners;

public interface onPauseResumeClickListener {

	public static enum TEvent { EEventPauseResumeClick, };
	public void onPauseResumeClick (Object aSender, TEvent aEvent, Object aData);
}
