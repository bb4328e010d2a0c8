/*
 * Accepts a login reply without reading it: parseResponse only skips the current value, so this
 * type exposes no fields of its own.
 */
package com.flipkart.api.jackson.response;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class FkApiResponseLogin extends FkApiResponse {

	public FkApiResponseLogin(final String aEntity) {
		super(aEntity);
	}

	@Override
	protected void parseResponse(JsonParser parser) {
		try {
			parser.skipChildren(); // don't deserialize the whole response
		} catch (JsonParseException jpe) {
		} catch (IOException ioe) {
		}
	}

}
