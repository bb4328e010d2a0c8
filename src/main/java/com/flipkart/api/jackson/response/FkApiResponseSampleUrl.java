/*
 * Reads a sample reply's URL, callback link and error code as text, all reset to empty on each
 * parse. Other keys are skipped, and parse or I/O errors end reading quietly.
 */
package com.flipkart.api.jackson.response;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseSampleUrl extends FkApiResponse {

	public FkApiResponseSampleUrl(final String aEntity) {
		super(aEntity);
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	/**
	 * @return the responseErrorCode
	 */
	public String getResponseErrorCode() {
		return responseErrorCode;
	}

	public String getUrl() {
		return url;
	}

	@Override
	protected void parseResponse(final JsonParser parser) {
		url = "";
		callbackUrl = "";
		responseErrorCode = "";
		try {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String value = parser.getCurrentName();
					parser.nextToken();
					// A non-empty "lru" value wins: {"url":"b","lru":"a"} and
					// {"lru":"a","url":"b"} both end with url "a". This key then also reaches the
					// final else below, where skipChildren on a plain value does nothing.
					if (("lru".equals(value))) {
						url = parser.getText();
					}
					if ("url".equals(value)) {
						// an "lru" value already read takes precedence
						if ((url == null) || (url.length() <= 0)) {
							url = parser.getText();
						}
					} else if ("callback_href".equals(value)) {
						callbackUrl = parser.getText();
					} else if ("ERROR_CODE".equals(value)) {
						responseErrorCode = parser.getText();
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

	private String url;
	private String callbackUrl;
	private String responseErrorCode;
}
