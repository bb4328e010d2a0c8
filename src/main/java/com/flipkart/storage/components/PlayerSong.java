/*
 * Playback view of a song: title, duration, local file path, artists and album name, with its
 * StorageId.
 */
package com.flipkart.storage.components;

import com.flipkart.storage.StorageId;

import java.util.ArrayList;
import java.util.List;

public class PlayerSong implements StorageElement {

	private StorageId iStorageId;
	private String iTitle;
	/**
	 * Starts at 0 until setDuration; the code sets no unit for it.
	 */
	private long iDuration;
	private String iFilePath;

	private List<String> iArtists;
	private String iAlbumName;

	/**
	 * File path, album name and storage id start null, so readers must handle a song not yet
	 * filled in.
	 */
	public PlayerSong(String aTitle) {
		iTitle = aTitle;
		iArtists = new ArrayList<String>();
	}

	public void addArtist(String aArtist) {
		iArtists.add(aArtist);
	}

	public String getAlbumName() {
		return iAlbumName;
	}

	/**
	 * Returns the live list.
	 */
	public List<String> getArtists() {
		return iArtists;
	}

	public long getDuration() {
		return iDuration;
	}

	public String getFilePath() {
		return iFilePath;
	}

	public StorageId getStorageId() {
		return iStorageId;
	}

	public String getTitle() {
		return iTitle;
	}

	public void setAlbumName(String aAlbumName) {
		iAlbumName = aAlbumName;
	}

	public void setDuration(long aDuration) {
		iDuration = aDuration;
	}

	public void setFilePath(String aFilePath) {
		iFilePath = aFilePath;
	}

	public void setStorageId(StorageId aId) {
		iStorageId = aId;
	}

}
