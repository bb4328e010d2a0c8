/*
 * Runs up to limit DownloadJob threads at once, taking songs from DownloadQueue in the order they
 * were queued. startDownloadIfPending fills a free slot and holds wake and Wi-Fi locks while jobs
 * exist. When a RemoveDownloadJobEvent arrives, the handler drops the finished job, fires a
 * completion event and tries the next song, so each finished job leads to the next start.
 * restoreDownloadsFromDb reloads unfinished downloads on a background fetcher that calls back into
 * this class. The observer is told to enter the foreground when the first job starts, and to leave
 * it once nothing is active or waiting.
 */
package com.flipkart.components.downloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.flipkart.api.jackson.FkApiClient;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.ErrorType;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.downloader.PendingDownloadSong.Status;
import com.flipkart.components.downloader.observer.DownloadingSongsInfoFetcherObserver;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.downloader.DownloadStartCompleteEvent;
import com.flipkart.event.downloader.RemoveDownloadJobEvent;
import com.flipkart.event.library.ActiveDownloadsEvent;
import com.flipkart.event.library.NoActiveDownloadsEvent;
import com.flipkart.observers.DownloadServiceObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadScheduler implements DownloadingSongsInfoFetcherObserver {
	@SuppressLint({ "Wakelock", "Wifilock" })
	private Object iActiveQueueLock;
	/**
	 * Running jobs keyed by FSN, guarded by iActiveQueueLock; its size is compared against limit.
	 */
	private Map<String, DownloadJob> active;
	private WakeLock wl = null;

	private WifiLock wifilock = null;
	/**
	 * Static, so each new scheduler overwrites it; DownloadQueue.togglePause reads it too.
	 */
	public static int limit = 0;
	private EventHandler iRemoveDownloadJobEventHandler;
	private double iEventPriority;
	private Context iContext;
	private DownloadingSongsInfoFetcher iSongsInfoFetcher;
	private String TAG = "DownloadScheduler";
	private DownloadServiceObserver observer;

	public DownloadScheduler(int parallelTransfers, Context context,DownloadServiceObserver observer) {
		super();
		limit = parallelTransfers;
		active = new HashMap<String, DownloadJob>();
		this.iRemoveDownloadJobEventHandler = null;
		// The same priority is passed to register and unregister so that the handler can be
		// removed again.
		this.iEventPriority = 2.0d;
		iContext = context;
		this.observer = observer;
		this.iActiveQueueLock = new Object();
		registerEvents();
	}

	private void registerEvents() {
		iRemoveDownloadJobEventHandler = new EventHandler() {
			@Override
			public boolean execute(Event event) {
				boolean returnValue = true;
				// The event data is taken as the finished song's FSN; a null FSN returns false and
				// changes nothing.
				String fsn = (String) event.getEventContext().getData();
				if(fsn == null) {
					returnValue = false;
				}else {
					DownloadJob job;
					boolean noneActive;
					// The removal and the emptiness check are done together, so noneActive
					// reflects the map just after this job left.
					synchronized (iActiveQueueLock) {
						job = active.remove(fsn);
						noneActive = active.isEmpty();
					}
					if (job != null) {
						boolean success = false;
						if(job.getSong().getStatus() == Status.DONE) {
							success = true;
						}
						EventRegistry.instance.fire(new DownloadStartCompleteEvent(success,job.getSong()));
					}
					// The foreground is stopped only when no job is running and nothing is
					// waiting.
					if (noneActive && DownloadQueue.instance.getWaitingCount() <= 0) {
						EventRegistry.instance.fire(new NoActiveDownloadsEvent());
						observer.stopForeground();
					}
					startDownloadIfPending();
				}
				return returnValue;
			}
		};
		EventRegistry.instance.register(RemoveDownloadJobEvent.class,
				iRemoveDownloadJobEventHandler, iEventPriority);
	}



	/**
	 * Each lock is created once and acquired only when not already held. Android wake locks count
	 * references by default, so this check keeps acquisitions from stacking up.
	 */
	private void acquireSystemLocks() {
		if (FkApiClient.PLATFORM == FkApiClient.AVAIL_PLAT.ANDROID) {
			try {
				if(wl == null) {
					PowerManager pm = (PowerManager) iContext.getSystemService(Context.POWER_SERVICE);
					wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
				}
				if(!wl.isHeld())
					wl.acquire();
				if(wifilock == null) {
					WifiManager wifiManager = (WifiManager) iContext.getSystemService(Context.WIFI_SERVICE);
					wifilock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
				}
				if(!wifilock.isHeld())
					wifilock.acquire();
			} catch (Exception e) {
				Map<String, Object> errorContext = new HashMap<String, Object>();
				errorContext.put("Message", "System locks acquiring error");
				ErrorReporter.logError(ErrorType.Download, errorContext, e);
			}
		}
	}

	/**
	 * Clearing the fetcher lets a later restoreDownloadsFromDb call start a new one.
	 */
	@Override
	public void offerSongsInfoFetcherError(
			DownloadingSongsInfoFetcher finder, TSongsInfoFetcherError aError,
			Object params) {
		//Maybe there was some error while reading from the DB
		iSongsInfoFetcher = null;
	}

	@Override
	public void offerSongsInfoFetcherEvent(
			DownloadingSongsInfoFetcher finder, TSongsInfoFetcherEvent aEvent,
			Object params) {
		boolean atLeastOneSongStateChanged = false;
		switch(aEvent) {
		case EEventSongsList:
				List<PendingDownloadSong> songsList = (List<PendingDownloadSong>)params;
				for(PendingDownloadSong song:songsList) {
					switch(song.getStatus()) {
					// Songs that were in progress when saved are queued again as WAITING, since no
					// job is running for them after a restore.
					case RESUMING:
					case STARTING:
					case DOWNLOADING:
					case WAITING:
						atLeastOneSongStateChanged = true;
						DownloadQueue.instance.addToInMemoryQueue(song, iContext);
						break;
					case ERROR_AUTORESUME:
						DownloadQueue.instance.addErrorSongToInMemoryQueue(song);
						break;
					case PAUSED:
						DownloadQueue.instance.addPausedSongToInMemoryQueue(song, iContext);
						break;
					default:
						Logger.debug(TAG, "Failed to restore a song with unknown status");
				}
			}
			// Cleared once the result is consumed, so the next restore creates a fresh fetcher.
			iSongsInfoFetcher = null;
			if(atLeastOneSongStateChanged) {
				startDownloadIfPending();
			}
			break;
		}
	}

	private void releaseSystemLocks() {
		if (FkApiClient.PLATFORM == FkApiClient.AVAIL_PLAT.ANDROID) {
			if(wl!=null && wl.isHeld())
				wl.release();
			if(wifilock!= null && wifilock.isHeld())
				wifilock.release();
		}
	}

	public void restoreDownloadsFromDb() {
		Logger.verbose(TAG, "restoreDownloadsFromDb::Pos 1");
		// While a fetch is running, further restore calls do nothing.
		if(iSongsInfoFetcher == null) {
			iSongsInfoFetcher = new DownloadingSongsInfoFetcher(iContext,this);
			iSongsInfoFetcher.start();
		}
		Logger.verbose(TAG, "restoreDownloadsFromDb::Pos 2");
	}

	/**
	 * If there is a thread available, starts downloading the next waiting
	 * download request, in the order the requests were queued. Returns true
	 * when a waiting request was found.
	 */
	public boolean startDownloadIfPending() {
		// Stays true when a song was taken from the queue, even if no job starts because that FSN
		// already has one.
		boolean addedAsActive = true;
		boolean jobStarted = false;
		int activeCount = 0;
		PendingDownloadSong aSong = null;
		synchronized (iActiveQueueLock) {
			if (active.size() < limit) {
				aSong = DownloadQueue.instance.getNextWaiting();
				if (aSong == null) {
					addedAsActive = false;
					// Locks are released only when there is nothing waiting and no job is running.
					if (active.isEmpty())
						releaseSystemLocks();
				}
				else {
					acquireSystemLocks();
					// If a job for this FSN is already running, the song taken from waiting is
					// dropped without starting a second job.
					if(!active.containsKey(aSong.getFsn())) {
						DownloadJob job = new DownloadJob(aSong, iContext);
						active.put(aSong.getFsn(), job);
						new Thread(job).start();
						activeCount = active.size();
						jobStarted = true;
					}
				}
			}
			else
				addedAsActive = false;
		}
		if(jobStarted) {
			// An activeCount of 1 means this was the first job. For example, starting from an
			// empty map, the first song raises ActiveDownloadsEvent and enters the foreground,
			// while a second song only fires DownloadStartCompleteEvent.
			if(activeCount == 1) {
				EventRegistry.instance.fire(new ActiveDownloadsEvent());
				observer.startForeground(aSong);
			}
			EventRegistry.instance.fire(new DownloadStartCompleteEvent(false,aSong));
		}
		return addedAsActive;
	}

	/**
	 * Must be called when the scheduler is discarded, because the constructor registered the
	 * handler with the shared EventRegistry.
	 */
	public void unregisterEvents() {
		EventRegistry.instance.unregister(RemoveDownloadJobEvent.class,
				iRemoveDownloadJobEventHandler, iEventPriority);
	}
}
