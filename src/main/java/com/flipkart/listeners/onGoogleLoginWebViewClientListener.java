/*
 * Receives events from a login web view: an auth code received with its data, page load start and
 * finish, and a single error for a code that could not be parsed.
 */
package com.flipkart.listeners;

public interface onGoogleLoginWebViewClientListener {
	static enum TGoogleLoginWebClientEventType {
		EEventAuthCodeReceived,
		EEventPageLoadStarted,
		EEventPageLoadFinished,
	}; 
	
	static enum TGoogleLoginWebClientErrorType {
		EErrorUnableToParseCode
	}; 
	
	public void offerGoogleLoginWebViewClientEvent(TGoogleLoginWebClientEventType iEvent, String data);
	public void offerGoogleLoginWebViewClientError(TGoogleLoginWebClientErrorType iError);
}
