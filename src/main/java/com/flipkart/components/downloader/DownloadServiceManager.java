/*
 * Asks DownloaderService, through an intent, either to restore downloads from the database or to
 * start downloading. Both calls use the application context.
 */
package com.flipkart.components.downloader;

import android.content.Context;
import android.content.Intent;

import com.flipkart.commonlib.Logger;
import com.flipkart.service.DownloaderService;

public class DownloadServiceManager {

	private static String TAG = "DownloadServiceManager";
	public static void restoreDownloads(Context context) {
		Logger.verbose(TAG, "restoreDownloads::Pos 1");
		// Using the application context keeps the intent from holding on to the caller's Activity.
		context = context.getApplicationContext();
		Intent service = new Intent(context, DownloaderService.class);
		service.setAction(DownloaderService.ACTION_RESTORE_DOWNLOADS_FROM_DB);
		context.startService(service);
		Logger.verbose(TAG, "restoreDownloads::Pos 2");
	}
	public static void startDownload(Context context) {
		context = context.getApplicationContext();
		Intent service = new Intent(context, DownloaderService.class);
		service.setAction(DownloaderService.ACTION_START_DOWNLOAD);
		context.startService(service);
	}

}
