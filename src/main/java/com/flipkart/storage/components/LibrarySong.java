/*
 * Library view of a song: title, item code, artists, album name and three state flags, plus its
 * StorageId.
 */
package com.flipkart.storage.components;

import com.flipkart.storage.StorageId;

import java.util.ArrayList;
import java.util.List;

public class LibrarySong implements StorageElement {

	private StorageId iStorageId;
	private String iFsn;
	private String iTitle;

	/**
	 * All three flags start false and change only through their setters.
	 */
	private boolean isPlayable;
	private boolean isDownloadable;
	private boolean isDownloadPending;

	private List<String> iArtists;
	private String iAlbumName;

	/**
	 * Only the title and an empty artist list are set here; fsn, album name and storage id start
	 * null.
	 */
	public LibrarySong(String aTitle) {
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
	 * Returns the live list, so adding through it is the same as addArtist.
	 */
	public List<String> getArtists() {
		return iArtists;
	}

	public String getFsn() {
		return iFsn;
	}

	public StorageId getStorageId() {
		return iStorageId;
	}

	public String getTitle() {
		return iTitle;
	}

	public boolean isDownloadPending() {
		return isDownloadPending;
	}

	public boolean isDownloadable() {
		return isDownloadable;
	}

	public boolean isPlayable() {
		return isPlayable;
	}

	/**
	 * Takes the album as a plain name, not a LibraryAlbum, so no link between the two objects is
	 * kept.
	 */
	public void setAlbumName(String aAlbumName) {
		iAlbumName = aAlbumName;
	}

	public void setFsn(String aFsn) {
		iFsn = aFsn;
	}

	public void setIsDownloadPending(boolean isPending) {
		isDownloadPending = isPending;
	}

	public void setIsDownloadable(boolean isDownloadable) {
		this.isDownloadable = isDownloadable;
	}

	public void setIsPlayable(boolean isPlayable) {
		this.isPlayable = isPlayable;
	}

	public void setStorageId(StorageId aId) {
		iStorageId = aId;
	}

	public void setTitle(String aTitle) {
		iTitle = aTitle;
	}

}
