/*
 * Search response whose "products" entries are parsed as Contributor items through
 * JsonDeserializer.parseContributor, with all other fields and merging handled by
 * FkApiResponseSearch.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.api.jackson.JsonDeserializer;
import com.flipkart.components.Contributor;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class FkApiResponseSearchContributor extends FkApiResponseSearch<Contributor>{

	public FkApiResponseSearchContributor(String src) {
		super(src);
	}

	/**
	 * Takes only a contributor response, so the copied item list keeps the Contributor type.
	 */
	public FkApiResponseSearchContributor(FkApiResponseSearchContributor searchObject){
		super(searchObject);
	}

	@Override
	protected Contributor parseSearchable(JsonParser jp)
			throws JsonParseException, IOException {
		return JsonDeserializer.parseContributor(jp);
	}
}
