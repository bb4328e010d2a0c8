/*
 * Plain holder for one search filter value. The JSON constructor fills name, value, href and
 * count, and the setters let one be built by hand.
 */
package com.flipkart.components;

import org.json.JSONObject;

/**
 * One value of a search filter, with the href that runs the filtered query.
 */
public class SearchFilterElement {
	private String name;
	private String value;
	private String href;
	private int count;

	public SearchFilterElement() {
	}

	/**
	 * optString and optInt never throw on a missing key: strings fall back to "" and count falls
	 * back to 0.
	 */
	public SearchFilterElement(JSONObject json) {
		name = json.optString("name");
		value = json.optString("value");
		href = json.optString("href");
		count = json.optInt("count");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
