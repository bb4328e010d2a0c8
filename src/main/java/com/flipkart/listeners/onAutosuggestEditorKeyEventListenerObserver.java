/*
 * Receives the autosuggest listener's callbacks: list updates, clears, download progress and
 * cancellation, item selection and search, plus download or unknown errors. Update events carry
 * the suggestions in the Bundle.
 */
package com.flipkart.listeners;

import android.os.Bundle;

public interface onAutosuggestEditorKeyEventListenerObserver {
	static enum TAutoSuggestListenerEvent {
		EEventTypeUpdateAutoSuggestList,
		EEventTypeClearAutoSuggestList, 
		EEventTypeDownloadingResults,
		EEventTypeDownloadCancelled,
		EEventTypeAutoSuggestItemSelected,
		EEventTypeSearch
	};
	
	static enum TAutoSuggestListenerError {
		EErrorUnknown,
		EErrorDownloadError
	};
	
	public void offerAutosuggestEvent(TAutoSuggestListenerEvent iEvent, Bundle data);
	public void offerAutosuggestError(TAutoSuggestListenerError iError, String iInformation);
}
