/*
 * Holds one album's title, artists, release year and optional cover image, plus the StorageId
 * locating it.
 */
package com.flipkart.storage.components;

import com.flipkart.storage.StorageId;

import java.util.ArrayList;
import java.util.List;

public class LibraryAlbum implements StorageElement{

	/**
	 * Tells how iImageLocation is read: as a file path, as a URL, or not at all.
	 */
	public enum TImageType { EImageTypeNone, EImageTypeFile, EImageTypeUrl };

	private StorageId iStorageId;
	private String iTitle;
	private List<String> iArtists;
	private int iYearOfRelease;
	private String iImageLocation;
	private TImageType iImageType;

	public LibraryAlbum(String aTitle) {
		iTitle = aTitle;
		// Stays None until a setter is given a non-null location; the year starts at 0.
		iImageType = TImageType.EImageTypeNone;
		iArtists = new ArrayList<String>();
	}

	public void addArtist(String aArtist){
		iArtists.add(aArtist);
	}

	public void clearArtists() {
		iArtists.clear();
	}

	/**
	 * Returns the live list, so callers' changes affect this album.
	 */
	public List<String> getArtists() {
		return iArtists;
	}

	public String getImageLocation() {
		return iImageLocation;
	}

	public TImageType getImageType() {
		return iImageType;
	}

	public int getReleaseYear() {
		return iYearOfRelease;
	}

	public StorageId getStorageId() {
		return iStorageId;
	}

	public String getTitle() {
		return iTitle;
	}

	/**
	 * Null is ignored and keeps the earlier image; file and URL share one location field, so the
	 * last non-null setter decides its meaning.
	 */
	public void setImageFilePath(String aFilePath) {
		if(aFilePath != null) {
			iImageType = TImageType.EImageTypeFile;
			iImageLocation = aFilePath;
		}
	}

	public void setImageUrl(String aUrl) {
		if(aUrl != null) {
			iImageType = TImageType.EImageTypeUrl;
			iImageLocation = aUrl;
		}
	}

	public void setReleaseYear(int aYear) {
		iYearOfRelease = aYear;
	}

	public void setStorageId(StorageId aId) {
		iStorageId = aId;
	}

	public void setTitle(String aTitle) {
		iTitle = aTitle;
	}
}
