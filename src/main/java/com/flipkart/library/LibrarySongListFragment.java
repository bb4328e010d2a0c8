package com.flipkart.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.flipkart.commonlib.Logger;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.downloader.DownloadStartCompleteEvent;
import com.flipkart.event.library.ActiveDownloadsEvent;
import com.flipkart.event.library.NoActiveDownloadsEvent;
import com.flipkart.event.mediaplayer.StartedPlaybackEvent;
import com.flipkart.event.mediaplayer.StopPlaybackEvent;
import com.flipkart.library.adapters.LibrarySongListBaseAdapter;
import com.flipkart.library.observers.SongListClickObserver;
import com.flipkart.listeners.IntervalTimerObserver;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.observers.PlayerServiceManagerObserver;
import com.flipkart.player.PlayerServiceManager;
import com.flipkart.player.providers.PlayerServiceProvider;
import com.flipkart.service.PlayerService;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.LibrarySong;
import com.flipkart.storage.components.StorageSource;
import com.flipkart.utils.IntervalTimer;

/**
 * This class is a wrapper for SongList fragments on the various list screens.
 * This class will ensure that functionality like playing/pausing, downloading
 * monitoring, etc are all available to the consumers.
 * 
 */
abstract public class LibrarySongListFragment extends LibraryFragment
		implements IntervalTimerObserver, PlayerServiceManagerObserver,
		PlayerServiceProvider, SongListClickObserver {

	/**
	 * Used as both the first delay and the repeat period of the timer.
	 */
	private final int TIMER_INTERVAL = 1;
	/**
	 * Timer states. The value 0 means not polling, 1 means polling, and 2 means stopped by
	 * onPause. Every change to the state happens under stateLock.
	 */
	private final int CURRENT_DOWNLOAD_MONITERED = 1;
	// States for timer
	private final int CURRENT_DOWNLOAD_NOT_MONITERED = 0;
	private final int FRAGMENT_PAUSED = 2;
	// The alert dialog to confirm song deletion
	private AlertDialog iDeleteConfirmDlg;
	/** Event handlers */
	private EventHandler activeSongsEventHandler, noActiveDownloadsEventHandler,
			downloadStartCompleteEvent, startedPlaybackEvent,
			stopPlaybackEvent;
	protected PlayerServiceManager iServiceMgr;

	/** To control starting the timer */
	private int state;

	/**
	 * To control starting and stopping of timer, since all these functionality
	 * can be called from UI and non-UI thread, access to the state of download
	 * monitor timer needs to be synchronized, because otherwise the timer might
	 * try to be started twice.
	 */
	private Object stateLock;
	
	/** To control updating the list while a download is on-going */
	private IntervalTimer timer;

	/**
	 * Deletes off the UI thread. Nothing happens if the fragment is detached, and any exception
	 * shows the delete-error toast. tSongIndex is the adapter position at the time of the click.
	 */
	private void deleteSong(final LibrarySong tLibSong, final int tSongIndex) {

		// It is a flyte song, lets delete it
		new Thread() {
			public void run() {
				Activity aActivity = getActivity();
				if (aActivity != null) {
					try {
						boolean aFlag = StorageManager.deleteSongFromDevice(
								tLibSong, aActivity);
						displayPostDeleteResultsOnUiThread(aFlag, tLibSong,
								tSongIndex, aActivity);
					} catch (Exception e) {
						showToastOnUiThread(
								aActivity,
								Messages.getMessageFor(Messages.Types.ERROR_WHILE_DELETING_SONG));
					}
				}
			}
		}.start();
	}

	/**
	 * This method will cancel the timer if it has been started.
	 * 
	 * @param tNewState
	 */
	private void destroyTimer(int tNewState) {

		// Stops the timer only while polling. A pause always moves the state to 2, so a pause
		// with no downloads also blocks a start until onResume.
		synchronized (stateLock) {
			if (state == CURRENT_DOWNLOAD_MONITERED) {
				if (timer != null) {
					timer.stop();
				}
				state = tNewState;
			} else if (tNewState == FRAGMENT_PAUSED) {
				state = FRAGMENT_PAUSED;
			}
		}
	}

	private void displayPostDeleteResultsOnUiThread(final boolean tFlag,
			final LibrarySong tLibSong,
			final int tSongIndexInOriginalAdapter, final Activity tActivity) {

		if (tFlag == false) { // Need to inform client that song could not be
								// deleted.
			showToastOnUiThread(tActivity,
					Messages.getMessageFor(Messages.Types.ERROR_WHILE_DELETING_SONG));
		} else {
			// The adapter is only changed on the UI thread. The Thread object is used here just as
			// a Runnable.
			tActivity.runOnUiThread(new Thread() {
				public void run() {
					LibrarySongListBaseAdapter aAdapter = getAdapter();
					int aCount = aAdapter.getCount();
					// The list may have been rebuilt since the click, so the old index is used
					// only if it still holds the same storage id.
					if (tSongIndexInOriginalAdapter < aCount
							&& StorageManager.areStorageIdsEqual(
									((LibrarySong) aAdapter
											.getItem(tSongIndexInOriginalAdapter))
											.getStorageId(),
									tLibSong.getStorageId())) {
						aAdapter.deleteItem(tSongIndexInOriginalAdapter);
						Logger.verbose("Found the song at the same index. Deleting it");
					} else {
						Logger.verbose("The song has moved to a new location in the list. Trying to find it to delete it");
						StorageSource aOfflineStorageSource = StorageManager
								.getOfflineStorageSource(tLibSong
										.getStorageId());
						// Fallback deletes the first playable song whose storage id contains the
						// deleted song's offline source. If none matches, nothing is removed.
						for (int i = 0; i < aCount; i++) {
							LibrarySong aLibSong = (LibrarySong) aAdapter
									.getItem(i);
							if (aLibSong.isPlayable()
									&& StorageManager.containsStorageSource(
											aLibSong.getStorageId(),
											aOfflineStorageSource)) {
								aAdapter.deleteItem(i);
								Logger.verbose("The song has moved to a new location in the list. Found it and deleted it");
								break;
							}
						}
					}
				}
			});
		}
	}

	/**
	 * This method will display the toast with passed message
	 * 
	 * @param tMessage
	 */
	private void displayToast(String tMessage) {

		// The toast is dropped if the fragment is no longer attached.
		FragmentActivity aActivity = getActivity();
		if (aActivity != null) {
			Toast.makeText(aActivity, tMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * This method will display the toast with passed message on the UI thread
	 * 
	 * @param tActivity
	 * @param tMessage
	 */
	private void showToastOnUiThread(Activity tActivity, final String tMessage) {

		// displayToast fetches the activity again when it runs, so a detach in between drops the
		// toast.
		tActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayToast(tMessage);
			}
		});
	}

	protected abstract void downloadCompleted(PendingDownloadSong song);

	protected abstract LibrarySongListBaseAdapter getAdapter();

	@Override
	public PlayerService getPlayerService() {
		return iServiceMgr.getService();
	}

	protected void initialize() {
		
		// The pending map is rebuilt outside the lock. Only the check and the timer start are
		// guarded.
		getAdapter().refreshPendingDownloadMap();
		synchronized (stateLock) {
			// Starts polling only when downloads are pending. It starts from either 0 or 2, so
			// onResume resumes polling that onPause stopped.
			if (getAdapter().getPendingDownloadMap().isEmpty() == false && (state == CURRENT_DOWNLOAD_NOT_MONITERED || state == FRAGMENT_PAUSED)) {
				if (timer == null) {
					timer = new IntervalTimer(this);
				}
				// The timer is not running, lets schedule it to start one
				timer.start(TIMER_INTERVAL, TIMER_INTERVAL);
				state = CURRENT_DOWNLOAD_MONITERED;
			} else if (state == FRAGMENT_PAUSED) {
				state = CURRENT_DOWNLOAD_NOT_MONITERED;
			}
		}
	}

	@Override
	public void offerPlayerServiceManagerEvent(TPlayerServiceManagerEvent tEvent) {

		switch (tEvent) {
		case EEventConnected:
			updateAdapter();
			onPlayerServiceConnected();
			break;
		default:
			break;
		}
	}

	@Override
	public void offerSongClickEvent(Object tComponent, TClickEvent tEvent,
			Object tData) {

		LibrarySongListBaseAdapter aAdapter = getAdapter();
		// Identity check: only clicks from this fragment's current adapter are handled.
		if (getAdapter() == tComponent) {
			if (tEvent == TClickEvent.EEventDeleteSong) {
				final int aSongIndex = (Integer) tData;
				final LibrarySong aLibSong = (LibrarySong) aAdapter
						.getItem(aSongIndex);
				if (aLibSong != null) {
					// Only songs with an fsn can be deleted. Other songs get a toast.
					if (aLibSong.getFsn() != null) { // It is a flyte song,
														// lets delete it
						Activity aActivity = getActivity();
						if (aActivity != null) {
							// Show a dialog to the user to confirm that they
							// want to delete the song
							String aFmtString = Messages.getMessageFor(Messages.Types.LIBRARY_SONG_DELETE_DLG_MESSAGE);
							// The message format takes the song title as its single argument.
							String aMessage = String.format(aFmtString,
									aLibSong.getTitle());
							AlertDialog.Builder aDlgBuilder = new AlertDialog.Builder(
									aActivity);
							aDlgBuilder.setTitle(Messages.getMessageFor(Messages.Types.LIBRARY_SONG_DELETE_DLG_TITLE));
							aDlgBuilder.setMessage(aMessage);
							aDlgBuilder
									.setPositiveButton(
											Messages.getMessageFor(Messages.Types.LIBRARY_SONG_DELETE_DLG_POSITIVE_BUTTON),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface tDialog,
														int tWhichBtn) {
													// Nullify the ref to the
													// delete confirm dlg
													iDeleteConfirmDlg = null;
													deleteSong(aLibSong,
															aSongIndex);
												}
											});
							aDlgBuilder
									.setNegativeButton(
											Messages.getMessageFor(Messages.Types.LIBRARY_SONG_DELETE_DLG_NEGATIVE_BUTTON),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface tDialog,
														int tWhichBtn) {
													// Nullify the ref to the
													// delete confirm dlg
													iDeleteConfirmDlg = null;
												}
											});
							// The reference is kept so onDestroy can dismiss a dialog that is
							// still open. Both buttons clear it.
							iDeleteConfirmDlg = aDlgBuilder.create();
							iDeleteConfirmDlg.show();
						}
					} else { // Can't delete non-flyte songs
						displayToast(Messages.getMessageFor(Messages.Types.CANT_DELETE_NON_FLYTE_SONGS));
					}
				} else {
					displayToast(Messages.getMessageFor(
							Messages.Types.ERROR_WHILE_DELETING_SONG));
				}
			}
		}
	}

	@Override
	public void offerTimerError(TIntervalTimerError tError, String tMessage) {
		// Nothing to do
	}

	// Refresh the UI on timer event
	@Override
	public void offerTimerEvent(TIntervalTimerEvent tEvent, String tMessage) {

		// Each tick only redraws the rows, so download progress shows as it moves.
		updateAdapter();
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Create a new IntervalTimer
		timer = new IntervalTimer(this);
		state = CURRENT_DOWNLOAD_NOT_MONITERED;
		// Must exist before onStart registers the handlers and onResume calls initialize, since
		// both lock on it.
		stateLock = new Object();

		// Initialize all the event handlers here
		activeSongsEventHandler = new EventHandler() {

			@Override
			public boolean execute(Event event) {

				synchronized (stateLock) {
					// Starts only from 0. While paused (state 2) the event is ignored, and
					// onResume restarts polling.
					if (state == CURRENT_DOWNLOAD_NOT_MONITERED) {
						if (timer == null) {
							timer = new IntervalTimer(
									LibrarySongListFragment.this);
						}
						// The timer is not running, lets schedule it to
						// start one
						timer.start(TIMER_INTERVAL, TIMER_INTERVAL);
						state = CURRENT_DOWNLOAD_MONITERED;
					}
				}
				return true;
			}
		};

		noActiveDownloadsEventHandler = new EventHandler() {

			@Override
			public boolean execute(Event event) {

				// Stops polling if it was running, then redraws once to show the final state.
				destroyTimer(CURRENT_DOWNLOAD_NOT_MONITERED);
				updateAdapter();
				return true;
			}
		};

		downloadStartCompleteEvent = new EventHandler() {

			@Override
			public boolean execute(Event event) {

				// The completion flag is compared with == against KValueIsCompleteTrue, so the
				// sender must put that same object in the args.
				if (event != null && event.getArgs() != null
						&& event.getArgs().get(DownloadStartCompleteEvent.KKeyIsComplete) != null
						&& event.getArgs().get(DownloadStartCompleteEvent.KKeyIsComplete) == DownloadStartCompleteEvent.KValueIsCompleteTrue
						&& event.getArgs().get(DownloadStartCompleteEvent.KKeyTrack) != null) {
					PendingDownloadSong aCompletedSong = (PendingDownloadSong) event.getArgs().get(DownloadStartCompleteEvent.KKeyTrack);
					// Holding stateLock serialises completion handling with timer start and stop.
					synchronized (stateLock) {
						downloadCompleted(aCompletedSong);
						refreshSongsList(); // Need to refresh the list here
						updateAdapter();
					}
				}
				return true;
			}
		};

		startedPlaybackEvent = new EventHandler() {

			@Override
			public boolean execute(Event event) {

				updateAdapter();
				return true;
			}
		};

		stopPlaybackEvent = new EventHandler() {

			@Override
			public boolean execute(Event event) {

				updateAdapter();
				return true;
			}
		};

		// Initialize the player service manager
		Activity aActivity = getActivity();
		// getActivity() returns the activity set in onAttach, which runs before onCreate. The
		// manager gets its application context.
		Context aContext = aActivity.getApplicationContext();
		iServiceMgr = new PlayerServiceManager(aContext, this);
	}

	@Override
	public void onDestroy() {

		// super.onDestroy removes the base class's library and filter handlers first.
		super.onDestroy();

		/*
		 * Destroy the player service manager. Other fragments/activities have to
		 * make sure when they don't need it, that they destroy the service
		 * manager.
		 */
		iServiceMgr.onDestroy();

		/** Unregister event handlers */
		EventRegistry.instance.unregister(ActiveDownloadsEvent.class,
				activeSongsEventHandler, 1.0d);

		EventRegistry.instance.unregister(NoActiveDownloadsEvent.class,
				noActiveDownloadsEventHandler, 1.0d);

		EventRegistry.instance.unregister(DownloadStartCompleteEvent.class,
				downloadStartCompleteEvent, 1.0d);

		EventRegistry.instance.unregister(StartedPlaybackEvent.class,
				startedPlaybackEvent, 1.0d);

		EventRegistry.instance.unregister(StopPlaybackEvent.class,
				stopPlaybackEvent, 1.0d);

		/**
		 * Cancel the delete confirmation dialog
		 */
		if (iDeleteConfirmDlg != null) {
			iDeleteConfirmDlg.dismiss();
			iDeleteConfirmDlg = null;
		}
	}

	@Override
	public void onPause() {

		// Stops polling while the fragment is not visible. The state becomes 2 whether or not it
		// was polling.
		destroyTimer(FRAGMENT_PAUSED);

		iServiceMgr.onPause();
		super.onPause();
	}

	/**
	 * Called when the player service has been connected.
	 */
	abstract protected void onPlayerServiceConnected();

	@Override
	public void onResume() {

		super.onResume();
		// Restarts polling if downloads are still pending.
		initialize();
		iServiceMgr.onResume();
	}

	@Override
	public void onStart() {

		/** Register event handlers */
		EventRegistry.instance.register(ActiveDownloadsEvent.class,
				activeSongsEventHandler, 1.0d);

		EventRegistry.instance.register(NoActiveDownloadsEvent.class,
				noActiveDownloadsEventHandler, 1.0d);

		EventRegistry.instance.register(DownloadStartCompleteEvent.class,
				downloadStartCompleteEvent, 1.0d);

		EventRegistry.instance.register(StartedPlaybackEvent.class,
				startedPlaybackEvent, 1.0d);

		EventRegistry.instance.register(StopPlaybackEvent.class,
				stopPlaybackEvent, 1.0d);

		super.onStart();
	}

	protected abstract void refreshSongsList();

	protected void refreshAdapter() {
		// The new adapter needs its pending-download map filled before it is drawn.
		setNewAdapter();
		getAdapter().refreshPendingDownloadMap();
	}

	protected void refreshList() {
		refreshSongsList();
	}

	protected abstract void setNewAdapter();

	protected void updateAdapter() {

		getAdapter().updateAdapter();
	}

}
