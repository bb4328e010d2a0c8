/*
 * Mutable holder for a listing section: title, vertical, key, href, a count, and lists of
 * landing-page albums and tracks that callers fill with addAlbum and addTrack. Nothing is parsed
 * here; every value arrives through setters.
 */
package com.flipkart.components;

import java.util.ArrayList;
import java.util.List;

public class Category {

	/**
	 * The only field the constructor leaves unset, so getType returns null until setType is
	 * called.
	 */
	private String type;
	private String title;
	private String vertical;
	private String key;
	private String href;
	private List<LandingPageAlbum> albumList;
	private int count;
	private List<Track> trackList;

	public Category() {
		super();
		title = "";
		vertical = "";
		key = "";
		href = "";
		albumList = new ArrayList<LandingPageAlbum>();
		count = 0;
		trackList = new ArrayList<Track>();
	}

	public void addAlbum(LandingPageAlbum newAlbum) {
		albumList.add(newAlbum);
	}

	public void addTrack(Track newTrack) {
		trackList.add(newTrack);
	}

	public int getCount() {
		return count;
	}

	public String getHref() {
		return href;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns the album list itself, so changes made through it alter this category.
	 */
	public List<LandingPageAlbum> getProductList() {
		return albumList;
	}

	public String getTitle() {
		return title;
	}

	public List<Track> getTrackList() {
		return trackList;
	}

	public String getType() {
		return type;
	}

	public String getVertical() {
		return vertical;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVertical(String vertical) {
		this.vertical = vertical;
	}
}
