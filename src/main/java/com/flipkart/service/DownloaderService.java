/*
 * An Android service that owns one DownloadScheduler and one DownloadingNotification, both made in
 * onCreate and released in onDestroy. Started intents choose one of three actions: reopen the main
 * page on the downloading song, ask the scheduler to start pending downloads, or restore downloads
 * from the database. Bound clients reach the service instance through ServiceBinder. It passes
 * itself to the scheduler, and its observer callbacks move it into or out of the foreground with a
 * notification for the current song.
 */
package com.flipkart.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.downloader.DownloadQueue;
import com.flipkart.components.downloader.DownloadScheduler;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.notification.DownloadingNotification;
import com.flipkart.observers.DownloadServiceObserver;

public class DownloaderService extends Service implements DownloadServiceObserver{

	public static String ACTION_SHOW_DOWNLOADING_SONG = "show_downloading_song";
	public static String KKeyCurrDownloadSongFsn = "current_downloaded_fsn";
	public static String ACTION_RESTORE_DOWNLOADS_FROM_DB = "restore_downloads_from_db";
	public static String ACTION_START_DOWNLOAD = "start_download";

	String destBasePath = "";
	private String TAG = DownloaderService.class.getSimpleName();

	/*Binding related code, lets bound clients reach this service */
	private final IBinder mBinder = new ServiceBinder();
 
    
	public class ServiceBinder extends Binder {
    	public DownloaderService getService() {
            return DownloaderService.this;
        }
    }

	public DownloadingNotification getDownloadNotification() {
		return downloadNotification;
	}

	@Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }    
	/*Binding related code ends*/

	DownloadScheduler ds;
	/** Called when the service is first created. */
	@Override
	public void onCreate() {
		super.onCreate();
		ds = new DownloadScheduler(1, this, this);
		// The notification is created here because startForeground uses it without a null check.
		downloadNotification = new DownloadingNotification(this);
		downloadNotification.registerForDownloadNotification();
	}

	@Override
	public void onDestroy() {
		if (ds != null) {
			ds.unregisterEvents();
		}
		// Pauses every download in the shared queue so none keeps running after the service ends.
		stop();
		if(downloadNotification!=null) {
			downloadNotification.unregisterFromDownloadNotification();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.verbose(TAG, "onStartCommand::Pos 1");
		// With START_STICKY, the system may restart the service with a null intent, so that case
		// does nothing.
		if(intent != null && intent.getAction() != null) {
			Logger.verbose(TAG, "onStartCommand::Pos 2");
			String action = intent.getAction();
			if(action.equals(ACTION_SHOW_DOWNLOADING_SONG)) {
				Logger.verbose(TAG, "onStartCommand::Pos 3");
				Intent launcherIntent = new Intent(this, FlyteMainPage.class);
				// This flag is required to start an activity from a service context.
				launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				launcherIntent.setAction(FlyteMainPage.ACTION_SHOW_DOWNLOADING_SONG);
				// The extra is read and written under FlyteMainPage's key, not this class's field
				// of the same name, so senders must use that key.
				launcherIntent.putExtra(FlyteMainPage.KKeyCurrDownloadSongFsn, intent.getStringExtra(FlyteMainPage.KKeyCurrDownloadSongFsn));
				startActivity(launcherIntent);
				
			} else if(action.equals(ACTION_START_DOWNLOAD)) {
				Logger.verbose(TAG, "onStartCommand::Pos 4");
				ds.startDownloadIfPending();
			} else if(action.equals(ACTION_RESTORE_DOWNLOADS_FROM_DB)) {
				Logger.verbose(TAG, "onStartCommand::Pos 5");
				ds.restoreDownloadsFromDb();
			}
		}
		Logger.verbose(TAG, "onStartCommand::Pos 6");
		// Asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}
	
	/**
	 * DownloadingNotification handling
	 */
	private DownloadingNotification downloadNotification;

	@Override
	public void startForeground(PendingDownloadSong song) {
		downloadNotification.setWhen(System.currentTimeMillis());
		// Reusing one notification id means repeated calls replace the same notification.
		startForeground(DownloadingNotification.CUSTOM_NOTIFICATION_ID, downloadNotification.prepareDownloadingNotification(this, song));
	}

	public void stop() {
		stopAll();
	}
	
	public void stopAll() {
		DownloadQueue.instance.pauseAll(this);
		
	}
	
	@Override
	public void stopForeground() {
		// Passing true also removes the notification.
		stopForeground(true);
	}

}
