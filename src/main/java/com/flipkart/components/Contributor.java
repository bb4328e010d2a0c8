/*
 * A contributor search result parsed from JSON: id, group id, name, and the href and count of its
 * tracks and albums. Both constructors start every field as an empty string. The JSON path reads
 * each value in its own try block and silently keeps the empty string when a key is missing or
 * unreadable.
 */
package com.flipkart.components;

import org.json.JSONObject;

public class Contributor implements Searchable {

	private String name;
	private String id;
	private String groupId;
	private String track_href;
	/**
	 * Counts are kept as the strings getString returns, not parsed into numbers.
	 */
	private String track_count;
	private String album_href;
	private String album_count;

	public Contributor() {
		name = "";
		id = "";
		groupId = "";
		track_href = "";
		track_count = "";
		album_href = "";
		album_count = "";
	}

	/**
	 * The no-argument defaults do not run on this path; performLoad sets the same empty strings
	 * itself.
	 */
	public Contributor(JSONObject newContributor) {
		performLoad(newContributor);
	}

	private void performLoad(JSONObject rawContributor) {
		name = "";
		id = "";
		groupId = "";
		track_href = "";
		track_count = "";
		album_href = "";
		album_count = "";

		try {
			id = rawContributor.getString("id");
		} catch (Exception e) {
		}

		try {
			groupId = rawContributor.getString("groupId");
		} catch (Exception e) {
		}

		try {
			name = rawContributor.getString("name");
		} catch (Exception e) {
		}

		// Track and album data come from nested tracks and albums objects; if either object is
		// absent, both its href and its count stay empty.
		try {
			track_href = rawContributor.getJSONObject("tracks").getString("href");
		} catch (Exception e) {
		}

		try {
			track_count = rawContributor.getJSONObject("tracks").getString("count");
		} catch (Exception e) {
		}

		try {
			album_href = rawContributor.getJSONObject("albums").getString("href");
		} catch (Exception e) {
		}

		try {
			album_count = rawContributor.getJSONObject("albums").getString("count");
		} catch (Exception e) {
		}

	}

	public String getAlbum_count() {
		return album_count;
	}

	public String getAlbum_href() {
		return album_href;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTrack_count() {
		return track_count;
	}

	public String getTrack_href() {
		return track_href;
	}

	public void setAlbum_count(String album_count) {
		this.album_count = album_count;
	}

	public void setAlbum_href(String album_href) {
		this.album_href = album_href;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTrack_count(String track_count) {
		this.track_count = track_count;
	}

	public void setTrack_href(String track_href) {
		this.track_href = track_href;
	}

}
