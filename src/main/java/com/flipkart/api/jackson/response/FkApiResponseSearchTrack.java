/*
 * Search response whose "products" entries are parsed as Track items through
 * JsonDeserializer.parseCategoryTrack, with all other fields and merging handled by
 * FkApiResponseSearch.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.api.jackson.JsonDeserializer;
import com.flipkart.components.Track;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class FkApiResponseSearchTrack extends FkApiResponseSearch<Track>{

	public FkApiResponseSearchTrack(String src) {
		super(src);
	}

	/**
	 * Takes only a track response, so the copied item list keeps the Track type.
	 */
	public FkApiResponseSearchTrack(FkApiResponseSearchTrack searchObject){
		super(searchObject);
	}

	@Override
	protected Track parseSearchable(JsonParser jp) throws JsonParseException,
			IOException {
		return JsonDeserializer.parseCategoryTrack(jp);
	}
}
