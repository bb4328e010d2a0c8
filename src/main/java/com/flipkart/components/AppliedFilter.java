/*
 * One applied search filter read from JSON: its field, title and value, plus the href from the
 * nested remove_filter object. Each key is read in its own try block over empty-string defaults,
 * so a missing key prints the exception and leaves that field empty.
 */
package com.flipkart.components;

import org.json.JSONObject;

public class AppliedFilter {

	private String field;
	private String title;
	private String removeHref;
	private String value;

	public AppliedFilter() {
		field = "";
		title = "";
		removeHref = "";
		value = "";
	}

	public AppliedFilter(JSONObject o) {
		field = "";
		title = "";
		removeHref = "";
		value = "";
		try {
			title = o.getString("title");
		} catch (Exception ex) {
			System.out.println(ex);
		}

		try {
			field = o.getString("field");
		} catch (Exception ex) {
			System.out.println(ex);
		}

		try {
			value = o.getString("value");
		} catch (Exception ex) {
			System.out.println(ex);
		}

		try {
			JSONObject rawRemove = o.getJSONObject("remove_filter");
			// A missing remove_filter object, or a missing href inside it, leaves removeHref
			// empty.
			removeHref = rawRemove.getString("href");
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	public String getField() {
		return field;
	}

	public String getRemoveHref() {
		return removeHref;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setRemoveHref(String removeHref) {
		this.removeHref = removeHref;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
