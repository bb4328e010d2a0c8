/*
 * Signup response whose parseResponse reads nothing from the parser.
 */
package com.flipkart.api.jackson.response;

import org.codehaus.jackson.JsonParser;

public class FkApiResponseSignup extends FkApiResponse {

	public FkApiResponseSignup(String src) {
		super(src);
	}
	
	@Override
	protected void parseResponse(JsonParser jp) {
	}

}
