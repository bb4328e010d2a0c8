/*
 * Reads the songs that are still downloading from library storage on its own thread and reports
 * them to the observer. When storage cannot be opened or read, the observer gets an error callback
 * instead. cancel clears the observer, so no callback happens if it is called before run reads the
 * observer.
 */
package com.flipkart.components.downloader;

import android.content.Context;

import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.ErrorType;
import com.flipkart.components.downloader.observer.DownloadingSongsInfoFetcherObserver;
import com.flipkart.storage.LibraryStorageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runnable object to fetch list of downloading songs from the library storage
 */
public class DownloadingSongsInfoFetcher implements Runnable {
	
	DownloadingSongsInfoFetcherObserver iObserver;
	Context iContext;
	boolean isCancelled;
	
	public DownloadingSongsInfoFetcher(Context aContext,DownloadingSongsInfoFetcherObserver aDownloadingSongsInfoFetcherObserver) {
		this.iContext = aContext;
		this.iObserver = aDownloadingSongsInfoFetcherObserver;
	}

	public void cancel() {
		iObserver = null;
	}
	
	@Override
	public void run()  {
		List<PendingDownloadSong> songsList = null;
		LibraryStorageManager dbManager = null;
		try {
			// If construction throws, dbManager stays null, songsList stays null and the error
			// callback is used.
			dbManager = new LibraryStorageManager(iContext);	
		} catch (Exception e) {
		}
		
		if(dbManager != null) {
			try {
				dbManager.open();
				songsList = dbManager.getDownloadingSongs();
			} catch (Exception e) {
				Map<String,Object> errorContext = new HashMap<String,Object>();
				errorContext.put("Message", "Downloaded songs fetch error");
				ErrorReporter.logError(ErrorType.Download, errorContext, e);
			} finally {
				// The storage is closed even when the query throws.
				dbManager.close();
			}
		}
		
		// songsList is null when storage could not be read, and that is reported as an error.
		// Exceptions from the observer are logged, not rethrown.
		try {
			// The observer is read once into a local, so a cancel after this point still lets this
			// callback go through.
			DownloadingSongsInfoFetcherObserver observer = iObserver;
			if (observer != null && songsList != null) {
				observer.offerSongsInfoFetcherEvent(this, DownloadingSongsInfoFetcherObserver.TSongsInfoFetcherEvent.EEventSongsList, songsList);
			} else if (observer != null) {
				observer.offerSongsInfoFetcherError(this, DownloadingSongsInfoFetcherObserver.TSongsInfoFetcherError.EErrorGeneral, null);
			}
		} catch (Exception e) {
			Map<String,Object> errorContext = new HashMap<String,Object>();
			errorContext.put("Message", "Consuming downloaded songs info fetcher event error");
			ErrorReporter.logError(ErrorType.Download, errorContext, e);
		}
	}

	/**
	 * Each call starts a new thread running run.
	 */
	public void start() {
		Thread t = new Thread(this);
		t.start();
	}
	
	
}
