/*
 * Holds the state of one song download: title, bitrate, URL, byte counts, a file name derived from
 * the title, display metadata, status and error details. createDownloadSongFromTrack builds an
 * instance from a Track. The status drives isActive and getActive, and getStatusString turns it
 * into display text, adding the error code and message for errors that do not auto-resume.
 */
package com.flipkart.components.downloader;

import android.net.NetworkInfo;

import com.flipkart.components.Track;
import com.flipkart.utils.Utils;

import java.util.Locale;
import java.util.Observable;

public class PendingDownloadSong extends Observable {
	public enum Status {
		NOT_STARTED, RESUMING, STARTING, ERROR_AUTORESUME, ERROR_NO_AUTORESUME, DONE, PAUSED, DOWNLOADING, WAITING
	}

	/**
	 * Byte counts start at zero, and their setters store values as given without checks.
	 */
	private int bytesTotal;
	private int bytesLoaded;
	private int duration;
	private String title;
	private String bitrate;
	private String url;
	private String fsn;
	private String fileName;

	private String iImageUrl;
	private String iLabel;
	private String iLanguage;
	private Status status;
	public boolean isDlUninterrupted;

	/**
	 * Negative codes meant for errcode, which getStatusString shows for ERROR_NO_AUTORESUME.
	 */
	public static int ERROR_UNABLE_TO_DECRYPT_URL = -1;
	public static int ERROR_UNABLE_TO_GET_ENCRYPTED_URL = -2;
	public static int ERROR_DOWNLOAD_QUOTA_EXCEEDED = -3;
	public static int ERROR_IO = -4;
	public static int ERROR_FILELOCK = -5;
	public static int ERROR_GENERAL = -6;
	public static int ERROR_IP_RESTRICTION = -7;
	public static String KErrMsgGeneral = "Unable to download";
	public int errcode;
	public String errmsg;

	public NetworkInfo iNetInfo;
	public long iDlStartTime, iDlEndTime;

	public PendingDownloadSong(String title, String bitrate) {
		this.title = title;
		// The file name is fixed here from the title, so a later setTitle leaves it unchanged.
		setFileName(title);
		this.bitrate = bitrate;
		bytesLoaded = 0;
		bytesTotal = 0;
		status = Status.NOT_STARTED;
		isDlUninterrupted = true;
	}

	public static PendingDownloadSong createDownloadSongFromTrack(Track track,
			String bitrate) {
		// Returns null when title, bitrate, download link or id is missing; language, label and
		// image URL are copied without checks.
		if (track.getTitle() == null || bitrate == null
				|| track.getDownloadHref() == null || track.getId() == null) {
			return null;
		}

		PendingDownloadSong q = new PendingDownloadSong(track.getTitle(),
				bitrate);

		q.setDownloadUrl(track.getDownloadHref());
		q.setFsn(track.getId());
		q.setDuration(track.getDuration());
		q.setLanguage(track.getLanguage());
		q.setLabel(track.getLabel());
		q.setImageUrl(track.getImg(100));

		return q;
	}

	/**
	 * Counts resuming, starting, downloading and waiting as active, the same set isActive checks.
	 */
	public boolean getActive() {
		boolean active = false;

		switch (status) {
		case RESUMING:
			active = true;
			break;

		case STARTING:
			active = true;
			break;

		case DOWNLOADING:
			active = true;
			break;

		case WAITING:
			active = true;
			break;
		}

		return active;
	}

	public String getBitrate() {
		return bitrate;
	}

	public int getBytesDownloaded() {
		return bytesLoaded;
	}

	public int getBytesTotal() {
		return bytesTotal;
	}

	public String getDownloadUrl() {
		return url;
	}

	public int getDuration() {
		return duration;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFsn() {
		return fsn;
	}

	public String getImageUrl() {
		return iImageUrl;
	}

	public String getLabel() {
		return iLabel;
	}

	public String getLanguage() {
		return iLanguage;
	}

	public Status getStatus() {
		return status;
	}

	public String getStatusString() {
		String status = null;

		switch (this.status) {
		case NOT_STARTED:
			status = "not started";
			break;

		case RESUMING:
			status = "resuming";
			break;

		case STARTING:
			status = "starting";
			break;

		case ERROR_AUTORESUME:
			status = "error: no connection";
			break;

		case ERROR_NO_AUTORESUME:
			// With errcode -4 and no errmsg this gives "error (-4): Unable to download".
			status = String.format(Locale.US, "error (%d): %s", errcode,
					errmsg == null ? KErrMsgGeneral : errmsg);
			break;

		case DONE:
			status = "done";
			break;

		case PAUSED:
			status = "paused";
			break;

		case DOWNLOADING:
			status = "downloading";
			break;

		case WAITING:
			status = "waiting";
			break;
		}

		return status;
	}

	public String getTitle() {
		return title;
	}

	public boolean isActive() {
		return (status == Status.DOWNLOADING || status == Status.RESUMING
				|| status == Status.STARTING || status == Status.WAITING);
	}

	public void setBytesDownloaded(int bytesLoaded) {
		this.bytesLoaded = bytesLoaded;
	}

	public void setBytesTotal(int bytesTotal) {
		this.bytesTotal = bytesTotal;
	}

	public void setDownloadUrl(String url) {
		this.url = url;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setFileName(String name) {
		// Appends .mp3 to the result of Utils.sanitizeFilename, which is passed '-' as its second
		// argument.
		this.fileName = Utils.sanitizeFilename(name, "-") + ".mp3";
	}

	public void setFsn(String fsn) {
		this.fsn = fsn;
	}

	public void setImageUrl(String aImageUrl) {
		iImageUrl = aImageUrl;
	}

	public void setLabel(String aLabel) {
		iLabel = aLabel;
	}

	public void setLanguage(String aLanguage) {
		iLanguage = aLanguage;
	}

	public void setStatus(Status status) {
		// setChanged only flags the change; observers hear of it only through a notifyObservers
		// call, which this class never makes.
		setChanged();
		this.status = status;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
