/*
 * Parses a recommendations reply into a list of albums, one for each element of the products array
 * in the RESPONSE object. It uses JsonRecommendationDeserializer rather than JsonDeserializer.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.api.jackson.JsonRecommendationDeserializer;
import com.flipkart.components.Album;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseAlbumsRecommendations extends FkApiResponse {
	private List<Album> album_list;
	
	public FkApiResponseAlbumsRecommendations(String jsonResponse) {
		super(jsonResponse);
	}

	public List<Album> getAlbums() {
		return album_list;
	}

	@Override
	protected void parseResponse(JsonParser jp) {
		// A fresh list is made on each parse. It stays empty if products is missing or not an
		// array, and is null only if parseResponse was never called.
		album_list = new ArrayList<Album>();
		try {
			if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					if("products".equals(fieldName)){
						if (jp.getCurrentToken() == JsonToken.START_ARRAY) { // If the records are in an array
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								// Parse errors are swallowed, so a failure partway through the
								// array keeps the albums read before it.
								album_list.add(JsonRecommendationDeserializer.parseAlbum(jp));
							}
						} else {
							jp.skipChildren();
						}
					}
					else
						jp.skipChildren();
				}
			} else {
				jp.skipChildren();
			}
		} catch (JsonParseException e) {
		} catch (IOException e) {
		}
	}
}
