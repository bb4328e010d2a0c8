/*
 * Parses a landing-page reply: inside the top-level "config" object it collects error images and
 * resolutions as size/text pairs, and categories from a "products" array, through JsonDeserializer
 * helpers. Every other key, at either level, is skipped. The getters return null until
 * parseResponse has run, and a parse or I/O error stops it quietly, keeping what was gathered so
 * far.
 */
package com.flipkart.api.jackson.response;

import android.util.Pair;

import com.flipkart.api.jackson.JsonDeserializer;
import com.flipkart.components.Category;
import com.flipkart.components.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseLandingPage extends FkApiResponse {

	private List<Category> categories;
	private List<Pair<Size, String>> iErrorImages;
	private List<Pair<Size, String>> iImageRes;

	public FkApiResponseLandingPage(String aEntity) {
		super(aEntity);
	}

	public List<Category> getCategories() {
		return categories;
	}

	public List<Pair<Size, String>> getErrorImageList() {
		return iErrorImages;
	}

	public List<Pair<Size, String>> getImageResList() {
		return iImageRes;
	}

	@Override
	protected void parseResponse(final JsonParser parser) {
		// Fresh empty lists are made on each parse, so a later call never mixes in earlier
		// results.
		categories = new ArrayList<Category>();
		iErrorImages = new ArrayList<Pair<Size, String>>();
		iImageRes = new ArrayList<Pair<Size, String>>();
		try {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String value = parser.getCurrentName();
					// Moving to the value before testing the key lets skipChildren below jump over
					// a whole nested value.
					parser.nextToken();
					if ("config".equals(value)) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							value = parser.getCurrentName();
							parser.nextToken();
							if ("error_image".equals(value)) {
								// Replaces the empty list set above with the helper's result.
								iErrorImages = JsonDeserializer
										.parseErrorImages(parser);

							} else if ("resolution".equals(value)) {
								iImageRes = JsonDeserializer
										.parseResolutions(parser);
							} else if ("products".equals(value)) {
								if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
									while (parser.nextToken() != JsonToken.END_ARRAY) {
										Category cat = JsonDeserializer
												.parseCategory(parser);
										// A null from the helper is dropped rather than added.
										if (cat!=null) {
											categories.add(cat);
										}
									}
								} else {
									parser.skipChildren();
								}
							} else {
								parser.skipChildren();
							}
						}

					} else {
						parser.skipChildren();
					}
				}
			} else {
				parser.skipChildren();
			}
		} catch (JsonParseException jpe) {
		} catch (IOException ioe) {
		}
	}

}
