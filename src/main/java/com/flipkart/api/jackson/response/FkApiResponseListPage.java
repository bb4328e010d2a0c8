/*
 * Parses a list-page reply into a title and a list of albums read from the "products" array by
 * JsonDeserializer.parseAlbum; other keys are skipped.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.api.jackson.JsonDeserializer;
import com.flipkart.components.Album;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseListPage extends FkApiResponse {

	private List<Album> product_list;
	private String title;

	public FkApiResponseListPage(final String aEntity) {
		super(aEntity);
	}

	public List<Album> getProductList() {
		return product_list;
	}

	public String getTitle() {
		return title;
	}

	@Override
	protected void parseResponse(final JsonParser parser) {
		// Both fields are reset on each parse, so the getters return null only before the first
		// call.
		title = "";
		product_list = new ArrayList<Album>();
		try {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String value = parser.getCurrentName();
					parser.nextToken();
					if ("title".equals(value)) {
						title = parser.getText();
					} else if ("products".equals(value)) {
						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
							while (parser.nextToken() != JsonToken.END_ARRAY) {

								product_list
										.add(JsonDeserializer.parseAlbum(parser));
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
		} catch (IOException ioe) {
			ioe.printStackTrace();
			title = "";
			product_list = new ArrayList<Album>();
		}
	}

}
