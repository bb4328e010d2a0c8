/*
 * Reports a pending download's start or completion. The track and the flag go into the arguments,
 * the flag as the string true or false, so handlers must compare strings rather than booleans.
 */
package com.flipkart.event.downloader;

import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.event.Event;

public class DownloadStartCompleteEvent extends Event
{
	public static String KKeyTrack = "Track"; //PendingDownloadSong
	public static String KKeyIsComplete = "IsComplete"; //true or false
	public static String KValueIsCompleteTrue = "true";
	public static String KValueIsCompleteFalse = "false";


	public DownloadStartCompleteEvent(boolean isComplete, PendingDownloadSong track)
	{
		super();
		args.put(KKeyIsComplete, isComplete == true ? KValueIsCompleteTrue : KValueIsCompleteFalse);
		args.put(KKeyTrack, track);
	}

}
