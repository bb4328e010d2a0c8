/*
 * Keeps one shared record of song downloads keyed by FSN: a pending map, a complete map and an
 * error map, plus a list of waiting FSNs in the order they were queued, all guarded by iQueueLock.
 * Songs enter pending as WAITING through addToDownload or addToInMemoryQueue. The scheduler takes
 * them off the waiting list with getNextWaiting, and moveToComplete or moveToError later shifts
 * them out of pending. Status changes are pushed to each song's observers, and addToDownload,
 * pauseAll and togglePause also write the new status to LibraryStorageManager and start the
 * download service.
 */
package com.flipkart.components.downloader;

import android.content.Context;

import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.downloader.PendingDownloadSong.Status;
import com.flipkart.storage.LibraryStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The single enum constant makes this the one queue that the scheduler, the service and the UI
 * callers share.
 */
public enum DownloadQueue {

	instance;
	/**
	 * Guards the three maps and the waiting list; methods that read or change them synchronize on
	 * it.
	 */
	private Object iQueueLock;
	private String TAG = "DownloadQueue";

	private Map<String, PendingDownloadSong> pendingMap;
	private Map<String, PendingDownloadSong> completeMap;
	private Map<String, PendingDownloadSong> errorMap;
	/**
	 * May hold FSNs whose pending entry has since gone; getNextWaiting discards those when it
	 * reaches them.
	 */
	private List<String> waiting;

	private DownloadQueue() {
		iQueueLock = new Object();
		pendingMap = new HashMap<String, PendingDownloadSong>();
		completeMap = new HashMap<String, PendingDownloadSong>();
		errorMap = new HashMap<String, PendingDownloadSong>();
		waiting = new ArrayList<String>();
	}

	private PendingDownloadSong _getComplete(String aFSN) {
		return completeMap.get(aFSN);
	}

	private PendingDownloadSong _getError(String aFSN) {
		return errorMap.get(aFSN);
	}

	private PendingDownloadSong _getPending(String aFSN) {
		return pendingMap.get(aFSN);
	}

	/**
	 * Returns false only when a pending entry for the FSN is active. Any inactive pending entry is
	 * replaced, and an error entry is dropped if the incoming song carries an error status. The
	 * song then becomes WAITING and is appended to waiting.
	 */
	private boolean addToActiveMaps(PendingDownloadSong aSong,Context context) {
		synchronized (iQueueLock) {
			if (pendingMap.containsKey(aSong.getFsn())) {
				if (pendingMap.get(aSong.getFsn()).isActive()) {
					return false;
				} else {
					pendingMap.remove(aSong.getFsn());
				}
			}
			// This check reads the incoming status before the next step overwrites it with
			// WAITING, so the order of these steps matters.
			if(aSong.getStatus() == Status.ERROR_AUTORESUME || aSong.getStatus() == Status.ERROR_NO_AUTORESUME){
				if(errorMap.containsKey(aSong.getFsn())){
					errorMap.remove(aSong.getFsn());
				}
			}
			aSong.setStatus(Status.WAITING);
			aSong.notifyObservers();
			pendingMap.put(aSong.getFsn(), aSong);
			waiting.add(aSong.getFsn());
			return true;
		}
		
	}

	/**
	 * The first entry stored for an FSN is kept; a later song with the same FSN is refused with
	 * false.
	 */
	public boolean addErrorSongToInMemoryQueue(PendingDownloadSong aSong) {
		synchronized (iQueueLock) {
			boolean success = false;
			if(!errorMap.containsKey(aSong.getFsn())){
				errorMap.put(aSong.getFsn(), aSong);
				success = true;
			}
			return success;
		}
	}
	/**
	 * The song goes into pending but not onto waiting, so getNextWaiting never picks it until
	 * togglePause queues it again.
	 */
	public boolean addPausedSongToInMemoryQueue(PendingDownloadSong aSong,Context context) {
		synchronized (iQueueLock) {
			boolean success = false;
			if(!pendingMap.containsKey(aSong.getFsn())){
				aSong.setStatus(Status.PAUSED);
				aSong.notifyObservers();
				pendingMap.put(aSong.getFsn(), aSong);
				success = true;
			}
			return success;
		}
	}

	/**
	 * Returns how many songs were queued. For example, if 3 songs are passed and one is already
	 * active, 2 are stored as "waiting" and 2 is returned. The bitrate of the list's first song is
	 * written for every inserted FSN, even when that first song was itself refused.
	 */
	public int addToDownload(List<PendingDownloadSong> someSongs,Context context) {
		if (someSongs == null || someSongs.isEmpty()) {
			return 0;
		}
		List<String> lInsertedFsns = new ArrayList<String>();

    	for (PendingDownloadSong song : someSongs) {
        	if(addToActiveMaps(song,context)){
        		lInsertedFsns.add(song.getFsn());
        	}
        }
    	
    	ErrorReporter.leaveBreadcrumb(TAG, String.format("Downloading songs %s",lInsertedFsns.toString()));
    	// Storage is written and the service is started only if at least one song was actually
    	// queued.
    	if(!lInsertedFsns.isEmpty()) {
    		LibraryStorageManager.updateDownloadStatus(context, lInsertedFsns, "waiting", someSongs.get(0).getBitrate());
			DownloadServiceManager.startDownload(context);
    	}
    	return lInsertedFsns.size();
	}

	/**
	 * Any existing pending entry blocks the song here, active or not. The error map is left alone,
	 * and nothing is written to storage and no service is started, so the caller must start
	 * downloads itself.
	 */
	public boolean addToInMemoryQueue(PendingDownloadSong aSong,Context context) {
		synchronized (iQueueLock) {
			boolean success = false;
			if(!pendingMap.containsKey(aSong.getFsn())){
				aSong.setStatus(Status.WAITING);
				aSong.notifyObservers();
				pendingMap.put(aSong.getFsn(), aSong);
				waiting.add(aSong.getFsn());
				success = true;
			}
			return success;
		}
	}

	public boolean addToQueueAndStartDownload(PendingDownloadSong aSong,Context context) {

		// True only when the single song was actually queued.
		return addToDownload(Arrays.asList(aSong),context) == 1;
	}

	public void cleanUp() {
		synchronized (iQueueLock) {
			pendingMap.clear();
			completeMap.clear();
			errorMap.clear();
			waiting.clear();
		}

	}

	/*
	 * This returns song downloading from any list may be complete, error or active
	 */
	public PendingDownloadSong get(String aFsn) {
		// Maps are searched pending first, then complete, then error, so a pending entry wins over
		// a stale complete or error entry.
		synchronized (iQueueLock) {
			PendingDownloadSong song = _getPending(aFsn);
			if (song == null) {
				song = _getComplete(aFsn);
			}
			if (song == null) {
				song = _getError(aFsn);
			}
			return song;
		}
	}

	/**
	 * Only DOWNLOADING counts; WAITING, STARTING and RESUMING songs are not included.
	 */
	public int getActiveCount() {
		synchronized (iQueueLock) {
			int count = 0;
			for (PendingDownloadSong song : pendingMap.values()) {
				if (song.getStatus() == Status.DOWNLOADING) {
					++count;
				}
			}
			return count;
		}
	}

	public PendingDownloadSong getError(String aFsn) {
		synchronized (iQueueLock) {
			return _getError(aFsn);
		}
	}

	public PendingDownloadSong getNextWaiting() {
		synchronized (iQueueLock) {
			PendingDownloadSong song = null;
			// Each FSN taken here is removed from waiting for good; FSNs with no pending entry are
			// skipped, and null comes back once the list runs out.
			while (song == null && !waiting.isEmpty()) {
				song = _getPending(waiting.remove(0));
			}
			return song;
		}
	}

	public PendingDownloadSong getPending(String aFsn) {
		synchronized (iQueueLock) {
			return _getPending(aFsn);
		}
	}

	/**
	 * Every pending song that is not PAUSED counts, including both WAITING and DOWNLOADING ones.
	 */
	public int getPendingCount() {
		synchronized (iQueueLock) {
			int count = 0;
			for (PendingDownloadSong song : pendingMap.values()) {
				if (song.getStatus() != Status.PAUSED) {
					++count;
				}

			}
			return count;
		}
	}

	public Map<String, PendingDownloadSong> getPendingMap() {
		synchronized (iQueueLock) {
			// Callers get a new map, so they can iterate without the lock, but the song objects in
			// it are the same ones held here.
			Map<String, PendingDownloadSong> map = new HashMap<String, PendingDownloadSong>();
			for (String lKey : pendingMap.keySet()) {
				map.put(lKey, pendingMap.get(lKey));
			}
			return map;
		}
	}

	public int getWaitingCount() {
		return waiting.size();
	}

	public void moveToComplete(PendingDownloadSong aSong, String _320kpath) {
		synchronized (iQueueLock) {

			// Does nothing if the song is no longer pending.
			PendingDownloadSong song = pendingMap.remove(aSong.getFsn());
			if (song != null)
				completeMap.put(song.getFsn(), song);
		}
	}

	public void moveToError(PendingDownloadSong aSong) {
		synchronized (iQueueLock) {
			PendingDownloadSong song = pendingMap.remove(aSong.getFsn());
			if (song != null)
				errorMap.put(song.getFsn(), song);
		}
	}

	/**
	 * Every pending song becomes PAUSED and waiting is emptied, so no new jobs start. The storage
	 * write happens after the lock is released, and the bitrate comes from the first song
	 * collected.
	 */
	public void pauseAll(Context context) {
		List<String> lFsnList = new ArrayList<String>();
		String bitrate = "";
		synchronized (iQueueLock) {
			for (PendingDownloadSong song : pendingMap.values()) {
				song.setStatus(Status.PAUSED);
				song.notifyObservers();
				lFsnList.add(song.getFsn());
			}
			if(lFsnList.size()>0) {
				bitrate = pendingMap.get(lFsnList.get(0)).getBitrate();
			}
			waiting.clear();
		}
		if(lFsnList.size()>0) {
			LibraryStorageManager.updateDownloadStatus(context, lFsnList, "paused", bitrate);
			DownloadServiceManager.startDownload(context);
		}
	}

	/**
	 * Takes only ERROR_AUTORESUME songs from the error map. They are collected into a separate
	 * list before addToDownload runs, because addToDownload removes entries from errorMap. The
	 * nested locking there re-enters iQueueLock, which Java monitors allow.
	 */
	public void resumeInterruptedDownloads(Context context) {
		Logger.verbose(TAG,"resumeInterruptedDownloads");
		synchronized (iQueueLock) {
			if(errorMap != null) {
				Iterator<Map.Entry<String,PendingDownloadSong>> iterator = errorMap.entrySet().iterator();
				List<PendingDownloadSong> songList = new ArrayList<PendingDownloadSong>();
				while(iterator.hasNext()) {
					PendingDownloadSong song = iterator.next().getValue();
					if(song!= null && song.getStatus() == Status.ERROR_AUTORESUME) {
						songList.add(song);
					}
				}
				if(songList.size()>0) {
					addToDownload(songList, context);
					DownloadServiceManager.startDownload(context);
				}
			}
		}
	}

	public void togglePause(final PendingDownloadSong track, final Context context) {
		PendingDownloadSong song;
		synchronized (iQueueLock) {
			song = _getPending(track.getFsn());
		}
		
		// && binds tighter than ||. So the song is paused if it is DOWNLOADING, or if it is
		// WAITING while the active count is at or above the scheduler limit. For example, with a
		// limit of 2 and 1 active download, a WAITING song matches neither branch and nothing
		// changes.
		if (song.getStatus() == Status.DOWNLOADING
				|| song.getStatus() == Status.WAITING && getActiveCount() >= DownloadScheduler.limit) {
			song.setStatus(Status.PAUSED);
			song.notifyObservers();
			synchronized (iQueueLock) {
				if(waiting.contains(track.getFsn())) {
					waiting.remove(track.getFsn());
				}
			}
			// The storage write runs on its own thread, so the caller does not wait on it.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					LibraryStorageManager.updateDownloadStatus(context,track.getFsn() , "paused", track.getBitrate());
				}
			}).start();
		} else if (song.getStatus() == Status.NOT_STARTED
				|| song.getStatus() == Status.DONE
				|| song.getStatus() == Status.PAUSED
				|| song.getStatus() == Status.ERROR_NO_AUTORESUME || song.getStatus() == Status.ERROR_AUTORESUME) {
			// The FSN is appended to waiting without checking whether it is already there.
			song.setStatus(Status.WAITING);
			song.notifyObservers();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					LibraryStorageManager.updateDownloadStatus(context,track.getFsn() , "waiting", track.getBitrate());
				}
			}).start();
			synchronized (iQueueLock) {
				waiting.add(song.getFsn());
			}
			DownloadServiceManager.startDownload(context);
		}
	}

}
