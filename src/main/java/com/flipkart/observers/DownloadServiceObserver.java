/*
 * Callbacks that move the download service into or out of the foreground.
 */
package com.flipkart.observers;

import com.flipkart.components.downloader.PendingDownloadSong;

public interface DownloadServiceObserver {
	void startForeground(PendingDownloadSong currActiveDownload);
	void stopForeground();
}
