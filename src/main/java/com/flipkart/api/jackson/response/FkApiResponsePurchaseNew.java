/*
 * Reads the "orderId" text from a purchase reply. Every other key is skipped, and a parse or I/O
 * error ends reading quietly.
 */
package com.flipkart.api.jackson.response;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponsePurchaseNew extends FkApiResponse {

	public FkApiResponsePurchaseNew(final String aEntity) {

		super(aEntity);
	}

	public String getOrderId() {
		return orderId;
	}

	@Override
	protected void parseResponse(final JsonParser parser) {
		// The order id is reset on each parse, so it is empty rather than stale when the key is
		// missing or parsing fails first.
		orderId = "";
		try {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String value = parser.getCurrentName();
					parser.nextToken();
					if ("orderId".equals(value)) {
						orderId = parser.getText();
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

	private String orderId;

}
