/*
 * Parses one page of a paged track listing: "total_count" and "start" as integers, and a
 * "products" array of tracks built by JsonDeserializer.parseCategoryTrack, keeping only the
 * non-null ones. The track list is made in the constructor, so repeated parses append to it; start
 * and totalCount keep their earlier values when their keys are absent.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.api.jackson.JsonDeserializer;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.components.Track;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseListTrack extends FkApiResponse {

	private int start;
	private int totalCount;
	private List<Track> tracklist;

	public FkApiResponseListTrack(final String aEntity) {

		super(aEntity);
		setTracklist(new ArrayList<Track>());
	}

	public int getStart() {
		return start;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public List<Track> getTracklist() {
		return tracklist;
	}

	@Override
	protected void parseResponse(final JsonParser parser) {

		try {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String value = parser.getCurrentName();
					parser.nextToken();
					if ("total_count".equals(value)) {
						// parseInt works on the token text, so "40" gives 40, but a fractional or
						// empty value throws NumberFormatException, which is caught below.
						setTotalCount(Integer.parseInt(parser.getText()));
					} else if ("start".equals(value)) {
						setStart(Integer.parseInt(parser.getText()));
					} else if ("products".equals(value)) {
						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
							while (parser.nextToken() != JsonToken.END_ARRAY) {
								Track track = JsonDeserializer
										.parseCategoryTrack(parser);
								if (track != null) {
									getTracklist().add(track);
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

	public void setStart(int start) {
		this.start = start;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public void setTracklist(List<Track> tracklist) {
		this.tracklist = tracklist;
	}

}
