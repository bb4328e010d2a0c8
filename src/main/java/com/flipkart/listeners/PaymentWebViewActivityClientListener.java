/*
 * Receives events from a payment web view: transaction success and page loading start and finish,
 * plus a transaction failure error, each with an information string.
 */
package com.flipkart.listeners;

public interface PaymentWebViewActivityClientListener {
    static enum TPaymentWebViewActivityClientListenerEvent {
		EEventTransactionSuccess,
        EEventLoadingStarted,
        EEventLoadingFinished
	};
	
	static enum TPaymentWebViewActivityClientListenerError {
		EErrorTransactionFailure,
	};
	
	public void offerPaymentWebViewActivityClientListenerEvent(TPaymentWebViewActivityClientListenerEvent iEvent, String iInformation);
	public void offerPaymentWebViewActivityClientListenerError(TPaymentWebViewActivityClientListenerError iError, String iInformation);
}
