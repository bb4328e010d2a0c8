/*
 * Declares callbacks that receive a DownloadingSongsInfoFetcher with either an error kind or an
 * event kind, plus an untyped extra data object; each enum has one value.
 */
package com.flipkart.components.downloader.observer;

import com.flipkart.components.downloader.DownloadingSongsInfoFetcher;

public interface DownloadingSongsInfoFetcherObserver {
	enum TSongsInfoFetcherError {
		EErrorGeneral
	}

	enum TSongsInfoFetcherEvent {
		EEventSongsList
	}

	public void offerSongsInfoFetcherError(DownloadingSongsInfoFetcher aFetcher,
			TSongsInfoFetcherError aError, Object aAdditionalData);

	public void offerSongsInfoFetcherEvent(DownloadingSongsInfoFetcher aFetcher,
			TSongsInfoFetcherEvent aEvent, Object aAdditionalData);
}
