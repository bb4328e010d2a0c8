package com.flipkart.components;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One rendition of a product image: its location and size.
 */
public class ProductImage extends Size {
	private String location;

	public ProductImage() {
	}

	public ProductImage(JSONObject json) throws JSONException {
		location = json.getString("location");
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
