/*
 * Stores a song identifier string in the inherited arguments under the song_fsn key.
 */
package com.flipkart.event.downloader;

import com.flipkart.event.Event;

public class DisplayCurrentlyDownloadSongEvent extends Event {

	public static String KKeySongFsn = "song_fsn";
	
	public DisplayCurrentlyDownloadSongEvent(String kSongFsn) {
		super();
		args.put(KKeySongFsn, kSongFsn);
	}
	
}
