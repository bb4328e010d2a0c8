/*
 * Callback for download clicks, passing an object, the event and extra data.
 */
package com.flipkart.listeners;

public interface onDownloadClickListener {
	enum TEvent {
		EEventClickDownload
    }

	void onDownloadClick(Object iObject, TEvent iEvent, Object iData);
}
