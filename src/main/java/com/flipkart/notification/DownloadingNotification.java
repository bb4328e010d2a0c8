/*
 * Keeps an ongoing status-bar notification that shows progress and album art for the song being
 * downloaded. registerForDownloadNotification attaches three event handlers. ActiveDownloadsEvent
 * loads the pending map from DownloadQueue and starts a repeating IntervalTimer, and each timer
 * tick in offerTimerEvent picks an active song and posts the notification built by
 * prepareDownloadingNotification. DownloadStartCompleteEvent adds started tracks to the map or
 * removes completed ones, while NoActiveDownloadsEvent stops the timer and cancels the
 * notification. Every access to the map goes through stateLock, because handlers and timer ticks
 * may run on different threads.
 */
package com.flipkart.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.ErrorType;
import com.flipkart.components.downloader.DownloadQueue;
import com.flipkart.components.downloader.ImageDownloader;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.downloader.DownloadStartCompleteEvent;
import com.flipkart.event.library.ActiveDownloadsEvent;
import com.flipkart.event.library.NoActiveDownloadsEvent;
import com.flipkart.flyte.R;
import com.flipkart.listeners.IntervalTimerObserver;
import com.flipkart.service.DownloaderService;
import com.flipkart.utils.IntervalTimer;

import java.util.HashMap;
import java.util.Map;

public class DownloadingNotification implements IntervalTimerObserver {

	/**
	 * One id is used for every notify and cancel, so each post replaces the previous progress
	 * notification and a cancel removes it.
	 */
	public static int CUSTOM_NOTIFICATION_ID = 1;
	private EventHandler activeSongsEventHandler, noActiveDownloadsEventHandler,
			downloadStartCompleteEvent;
	private Context mContext;
	/**
	 * Keyed by song fsn and taken from DownloadQueue's getPendingMap; it stays null until the
	 * first ActiveDownloadsEvent, and the put and remove paths skip it while null.
	 */
	private Map<String, PendingDownloadSong> downloading_hashmap;
	/**
	 * Last song reported as started, or last song chosen for display;
	 * getFsnOfCurrentlyDownloadingSong reads it.
	 */
	private PendingDownloadSong currentlyDownloadingSong;
	private ImageDownloader imageDownloader;
	private IntervalTimer timer;
	private int TIMER_INTERVAL = 1;
	private Object stateLock;
	/**
	 * Stops start from being called again while the timer runs, and stops stopTimer from stopping
	 * a timer that is idle.
	 */
	private boolean isTimerOn = false;
	private NotificationManager mNotificationManager;
	/**
	 * Timestamp given to every notification built here; it is 0 until setWhen is called.
	 */
	private long when;

	public DownloadingNotification(Context context) {
		mContext = context;
		timer = new IntervalTimer(this);
		stateLock = new Object();
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Refreshes the map on each ActiveDownloadsEvent; only the first event after a stop starts
		// the timer.
		activeSongsEventHandler = new EventHandler() {
			@Override
			public boolean execute(Event event) {
				synchronized (stateLock) {
					downloading_hashmap = DownloadQueue.instance
							.getPendingMap();
				}
				if (timer == null)
					timer = new IntervalTimer(DownloadingNotification.this);
				if (!isTimerOn) {
					timer.start(TIMER_INTERVAL, 0);
					isTimerOn = true;
				}
				return true;
			}
		};

		noActiveDownloadsEventHandler = new EventHandler() {
			@Override
			public boolean execute(Event event) {
				stopTimer();
				clearNotification();
				return true;
			}
		};

		// A complete flag with a track cancels the notification and drops that fsn from the map. A
		// started flag records the track as current and adds it when its fsn is absent, so the
		// next tick can show it before the queue is reloaded.
		downloadStartCompleteEvent = new EventHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean execute(Event event) {
				if (event != null && event.getArgs() != null) {
					if (event.getArgs().get(
							DownloadStartCompleteEvent.KKeyIsComplete) != null
							&& event.getArgs().get(
									DownloadStartCompleteEvent.KKeyIsComplete) == DownloadStartCompleteEvent.KValueIsCompleteTrue
							&& event.getArgs().get(
									DownloadStartCompleteEvent.KKeyTrack) != null) {
						// Cancelled here; the next tick reposts if another song in the map is
						// still active.
						clearNotification();
						PendingDownloadSong track = (PendingDownloadSong) event
								.getArgs().get(
										DownloadStartCompleteEvent.KKeyTrack);
						synchronized (stateLock) {
							if (downloading_hashmap != null && downloading_hashmap.containsKey(track.getFsn()))
								downloading_hashmap.remove(track.getFsn());
						}
					} else if (event.getArgs().get(
							DownloadStartCompleteEvent.KKeyIsComplete) != null
							&& event.getArgs().get(
									DownloadStartCompleteEvent.KKeyIsComplete) == DownloadStartCompleteEvent.KValueIsCompleteFalse
							&& event.getArgs().get(
									DownloadStartCompleteEvent.KKeyTrack) != null) {
						synchronized (stateLock) {
							currentlyDownloadingSong = (PendingDownloadSong) event
									.getArgs().get(
											DownloadStartCompleteEvent.KKeyTrack);
							if (null != currentlyDownloadingSong) {
								synchronized (stateLock) {
									if (downloading_hashmap != null && !downloading_hashmap
											.containsKey(currentlyDownloadingSong
													.getFsn()))
										downloading_hashmap.put(
												currentlyDownloadingSong
														.getFsn(),
												currentlyDownloadingSong);
								}
							}
						}
					}
				}
				return true;
			}
		};
	}

	private void clearNotification() {
		mNotificationManager.cancel(CUSTOM_NOTIFICATION_ID);
	}

	private void stopTimer() {
		if (timer != null && isTimerOn) {
			timer.stop();
			isTimerOn = false;
		}
	}

	/**
	 * Walks the keys in key-set order and takes the first song whose status is DOWNLOADING,
	 * STARTING or RESUMING. It returns null when none match, and the tick then posts nothing.
	 */
	public Notification getDownloadingNotification() {
		PendingDownloadSong downloadingSong = null;
		boolean songFound = false;
		synchronized (stateLock) {
			// The keys are copied to an array under the lock, and every map lookup in the loop
			// stays inside it.
			Object[] arr = downloading_hashmap.keySet().toArray();
			for (int i = 0; i < arr.length; i++) {
				if (downloading_hashmap.get((String) arr[i]).getStatus() == (PendingDownloadSong.Status.DOWNLOADING)
						|| downloading_hashmap.get((String) arr[i]).getStatus() == (PendingDownloadSong.Status.STARTING)
						|| downloading_hashmap.get((String) arr[i]).getStatus() == (PendingDownloadSong.Status.RESUMING)) {
					downloadingSong = downloading_hashmap
							.get((String) arr[i]);
					// Keeps the reported fsn in step with the song on screen.
					currentlyDownloadingSong = downloadingSong;
					songFound = true;
					break;
				}
			}
		}
		Notification notification = null;
		// The notification is built after the lock is released, so image handling does not hold
		// stateLock.
		if (songFound)
			notification = prepareDownloadingNotification(mContext,
					downloadingSong);
		return notification;
	}

	/**
	 * Null until a song has started or been picked for display.
	 */
	public String getFsnOfCurrentlyDownloadingSong() {
		if (currentlyDownloadingSong != null)
			return currentlyDownloadingSong.getFsn();
		else
			return null;
	}

	@Override
	public void offerTimerError(TIntervalTimerError aError, String aErrorDetails) {
	}

	/**
	 * Each tick rebuilds and reposts with fresh progress. When no active song is found, the
	 * notification already on screen is left as it is.
	 */
	@Override
	public void offerTimerEvent(TIntervalTimerEvent aEvent, String aTimerId) {
		Notification notification = getDownloadingNotification();
		if (notification != null)
			mNotificationManager.notify(CUSTOM_NOTIFICATION_ID, notification);
	}

	/**
	 * Fills the custom layout with a progress bar, a "(NN%) title" label and album art when it is
	 * ready. Tapping the notification sends the song's fsn to DownloaderService.
	 */
	public Notification prepareDownloadingNotification(Context context,
			PendingDownloadSong song) {

		String ticker = "Downloading " + song.getTitle();

		Notification notification;
		int percentProgress;

		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.notification_downloading);
		remoteView.setProgressBar(R.id.pb_downloading_progress,
				song.getBytesTotal(), song.getBytesDownloaded(), false);
		percentProgress = 0;
		// Example: 3,500,000 of 10,000,000 bytes gives 0.35 × 100 = 35, so the label reads "(35%)
		// title". A total of 0 or less leaves 0%.
		if (song.getBytesTotal() > 0)
			percentProgress = (int) (100 * ((double) song.getBytesDownloaded() / (double) song
					.getBytesTotal()));

		// The builder path sets setOnlyAlertOnce so repeated ticks do not alert again. Older
		// devices get the plain constructor with FLAG_ONGOING_EVENT. Both paths set the same
		// label.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

			builder.setSmallIcon(R.drawable.notification_icon).setTicker(ticker)
					.setWhen(when).setOngoing(true).setOnlyAlertOnce(true);

			remoteView.setTextViewText(R.id.tv_song_title, "("
					+ percentProgress + "%) " + song.getTitle());

			notification = builder.build();
		} else {
			notification = new Notification(R.drawable.notification_icon,
					ticker, when);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			remoteView.setTextViewText(R.id.tv_song_title, "("
					+ percentProgress + "%) " + song.getTitle());
		}

		String imageUrl = song.getImageUrl();
		if (null != imageUrl) {
			// The downloader is kept while the URL stays the same, so ticks do not restart the
			// fetch; a new URL starts a new download.
			if (imageDownloader == null
					|| !imageDownloader.getImageUrl().equals(imageUrl)) {
				imageDownloader = new ImageDownloader(imageUrl);
				imageDownloader.startDownload();
			}
			// Art is set only after the request completes with a bitmap, so earlier ticks show the
			// layout without it.
			if (imageDownloader.getState().equals(
					ImageDownloader.TState.EStateRequestComplete)
					&& imageDownloader.getBitmap() != null) {
				// If setting the bitmap throws, the error is reported and the notification is
				// still returned without art.
				try {
					remoteView
							.setImageViewBitmap(
									R.id.iv_album_art,
									((BitmapDrawable) (imageDownloader.getBitmap()))
											.getBitmap());
				} catch (Exception e) {
					Map<String, Object> inputMap = new HashMap<String, Object>();
					inputMap.put("Message",
							"Album art fetch for downloaded song error");
					ErrorReporter.logError(ErrorType.Download, inputMap, e);
				}
			}
		}

		// The custom layout is used on both API paths.
		notification.contentView = remoteView;

		Intent notificationIntent = new Intent(context, DownloaderService.class);
		notificationIntent.setAction(DownloaderService.ACTION_SHOW_DOWNLOADING_SONG);
		notificationIntent.putExtra(DownloaderService.KKeyCurrDownloadSongFsn,
				(null != song) ? song.getFsn() : null);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras,
		// so a tap carries the latest song's fsn.
		notification.contentIntent = PendingIntent
				.getService(context, 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

		return notification;
	}

	/**
	 * Nothing is shown until this is called, because only these handlers start the timer.
	 */
	public void registerForDownloadNotification() {
		EventRegistry.instance.register(ActiveDownloadsEvent.class,
				activeSongsEventHandler, 1.0);
		EventRegistry.instance.register(NoActiveDownloadsEvent.class,
				noActiveDownloadsEventHandler, 1.0);
		EventRegistry.instance.register(DownloadStartCompleteEvent.class,
				downloadStartCompleteEvent, 1.0);

	}

	public void setWhen(long when) {
		this.when = when;
	}

	/**
	 * Removes any visible notification, stops refreshing, and unregisters the three handlers with
	 * the same arguments used to register them.
	 */
	public void unregisterFromDownloadNotification() {
		clearNotification();
		stopTimer();
		EventRegistry.instance.unregister(ActiveDownloadsEvent.class,
				activeSongsEventHandler, 1.0);
		EventRegistry.instance.unregister(NoActiveDownloadsEvent.class,
				noActiveDownloadsEventHandler, 1.0);
		EventRegistry.instance.unregister(DownloadStartCompleteEvent.class,
				downloadStartCompleteEvent, 1.0);
	}
}
