/*
 * Parses an album-detail reply, taking the album from the products array of the RESPONSE object.
 * Subclasses can change how each product is read by overriding parseProduct.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.api.jackson.JsonDeserializer;
import com.flipkart.components.Album;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseAlbumDetail extends FkApiResponse {
	protected Album album;

	/**
	 * Copies the base fields and shares the same Album object with the source.
	 */
	public FkApiResponseAlbumDetail(FkApiResponseAlbumDetail response) {
		super(response);
		album = response.album;
	}

	public FkApiResponseAlbumDetail(String jsonResponse) {
		super(jsonResponse);
	}
	public Album getAlbum() {
		return album;
	}

	/**
	 * Hook called once for each array element; it must consume the element's whole token range so
	 * the array loop stays aligned.
	 */
	protected Album parseProduct(JsonParser jp) throws JsonParseException, IOException {
		return JsonDeserializer.parseAlbum(jp);
	}

	@Override
	protected void parseResponse(JsonParser jp) {
		try {
			if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					if("products".equals(fieldName)){
						if (jp.getCurrentToken() == JsonToken.START_ARRAY) { // If the records are in an array
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								// Each element overwrites the last, so with several products only
								// the final one is kept. An empty array leaves album null.
								album = parseProduct(jp);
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
