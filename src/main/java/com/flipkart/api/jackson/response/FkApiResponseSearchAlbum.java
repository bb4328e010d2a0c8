/*
 * Search response whose "products" entries are parsed as LandingPageAlbum items through
 * JsonDeserializer.parseCategoryAlbum, with all other fields and merging handled by
 * FkApiResponseSearch.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.api.jackson.JsonDeserializer;
import com.flipkart.components.LandingPageAlbum;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class FkApiResponseSearchAlbum extends FkApiResponseSearch<LandingPageAlbum>{

	public FkApiResponseSearchAlbum(String src) {
		super(src);
	}

	/**
	 * Takes only an album response, so the copied item list keeps the LandingPageAlbum type.
	 */
	public FkApiResponseSearchAlbum(FkApiResponseSearchAlbum searchObject){
		super(searchObject);
	}
	
	@Override
	protected LandingPageAlbum parseSearchable(JsonParser jp)
			throws JsonParseException, IOException {
		return JsonDeserializer.parseCategoryAlbum(jp);
	}
}
