/*
 * Parses one page of a paged album listing: "total_count" and "start" as integers, and a
 * "products" array of albums built by JsonDeserializer.parseCategoryAlbum. The album list is
 * created in the constructor, so a second parse appends to it. Any exception, including a number
 * that fails to parse, is logged through ErrorReporter and ends parsing, with what was read so far
 * kept.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.api.jackson.JsonDeserializer;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.components.LandingPageAlbum;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseListData extends FkApiResponse {

	private int start;
	private int totalCount;
	private List<LandingPageAlbum> albumList;

	public FkApiResponseListData(final String aEntity) {

		super(aEntity);
		setAlbumList(new ArrayList<LandingPageAlbum>());
	}

	public List<LandingPageAlbum> getAlbumList() {
		return albumList;
	}

	public int getStart() {
		return start;
	}

	public int getTotalCount() {
		return totalCount;
	}

	@Override
	protected void parseResponse(final JsonParser parser) {

		try {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String value = parser.getCurrentName();
					parser.nextToken();
					if ("total_count".equals(value)) {
						// This uses the token's text, so a JSON number 120 or a string "120" both
						// give 120, while "12.5" throws NumberFormatException and ends parsing.
						setTotalCount(Integer.parseInt(parser.getText()));
					} else if ("start".equals(value)) {
						setStart(Integer.parseInt(parser.getText()));
					} else if ("products".equals(value)) {
						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
							while (parser.nextToken() != JsonToken.END_ARRAY) {
								LandingPageAlbum album = JsonDeserializer
										.parseCategoryAlbum(parser);
								// Null albums from the helper are left out.
								if (album != null) {
									getAlbumList().add(album);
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
		} catch (Exception e) {
			ErrorReporter.logError(e);
		}
	}

	public void setAlbumList(List<LandingPageAlbum> albumList) {
		this.albumList = albumList;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

}
