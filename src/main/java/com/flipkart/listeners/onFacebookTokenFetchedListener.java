/*
 * Receives the outcome of an auth token fetch: either a token-received event with a Bundle, or an
 * unknown, cancel or provider error with an information string.
 */
package com.flipkart.listeners;

import android.os.Bundle;

public interface onFacebookTokenFetchedListener {
	static enum TFacebookTokenFetcherEventType {
		EEventTypeAuthTokenReceived,
	}; 
	
	static enum TFacebookTokenFetcherErrorType {
		EErrorUnknown,
		EErrorCancel,
		EErrorFacebook,
	}; 
	
	public void onFacebookTokenFetcherEvent(TFacebookTokenFetcherEventType iEvent, Bundle data);
	public void onFacebookTokenFetchError(TFacebookTokenFetcherErrorType iError, String iInformation);
}
