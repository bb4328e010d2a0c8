/*
 * Parses a library reply: "next_href" and "latest_timestamp" as text, and a "products" array
 * turned into tracks by JsonDeserializer.parseTrack, with count set to the number of tracks read.
 * Other keys are skipped, and a parse or I/O error ends parsing quietly, keeping what was read.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.api.jackson.JsonDeserializer;
import com.flipkart.components.Track;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseLibrary extends FkApiResponse {
	private int count;
	private String nextHref;
	private String thisFetchTimestamp;
	private List<Track> trackList;

	public FkApiResponseLibrary(String aEntity) {
		super(aEntity);
	}

	public int getCount() {
		return count;
	}

	public String getNextHref() {
		return nextHref;
	}

	public String getThisFetchTimestamp() {
		return thisFetchTimestamp;

	}

	public List<Track> getTrackList() {
		return trackList;
	}

	protected void parseResponse(JsonParser parser) {
		// These are reset on each parse; thisFetchTimestamp is not, so it keeps a value from an
		// earlier call, or stays null when the key is absent.
		count = 0;
		nextHref = "";
		trackList = new LinkedList<Track>();

		Track newTrack;

		try {

			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String value = parser.getCurrentName();
					parser.nextToken();
					if ("next_href".equals(value)) {
						nextHref = parser.getText();
					} else if ("latest_timestamp".equals(value)) {
						thisFetchTimestamp = parser.getText();
					} else if ("products".equals(value)) {
						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
							while (parser.nextToken() != JsonToken.END_ARRAY) {
								newTrack = JsonDeserializer.parseTrack(parser);
								// Whatever parseTrack returns is added, null included, so count
								// below matches the array length.
								trackList.add(newTrack);
							}
							// the array length is equal to the number of
							// tracks
							count = trackList.size();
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
		} catch (JsonParseException jpe) {
		} catch (IOException ioe) {
		}
	}
}
