/*
 * Receives interval timer notifications, either an expiry event or a general error, each with an
 * information string.
 */
package com.flipkart.listeners;

public interface IntervalTimerObserver {
	static enum TIntervalTimerEvent {
		EEventTimerExpired,
	}
	
	static enum TIntervalTimerError {
		EErrorTimerGeneral,
	}
	
	public void offerTimerError(TIntervalTimerError iError, String iInformation);
	public void offerTimerEvent(TIntervalTimerEvent iEvent, String iInformation);
}
