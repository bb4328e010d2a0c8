/*
 * Reads a payment reply's URL into a field that starts empty; null values are ignored. Other keys
 * are skipped, and a parse or I/O error ends reading quietly.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.api.jackson.request.FkApiRequest;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponsePay extends FkApiResponse {
	public FkApiResponsePay(final String aEntity) {

		super(aEntity);
	}

	public String getUrl() {
		return iUrl;
	}

	@Override
	protected void parseResponse(final JsonParser parser) {
		try {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					final String value = parser.getCurrentName();
					// The key name comes from the request side's Params.url, so both sides use one
					// spelling.
					if (FkApiRequest.Params.url.value().equals(value)) {
						parser.nextToken();
						setUrl(parser.getText());
					} else {
						parser.skipChildren();
					}
				}
			} else {
				parser.skipChildren();
			}
		} catch (JsonParseException je) {

		} catch (IOException ie) {

		}

	}

	public void setUrl(final String aUrl) {
		// A null URL is ignored, keeping the earlier one.
		if (aUrl != null) {
			iUrl = aUrl;
		}
	}

	private String iUrl = "";
}
