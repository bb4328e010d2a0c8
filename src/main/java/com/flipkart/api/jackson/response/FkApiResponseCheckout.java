package com.flipkart.api.jackson.response;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseCheckout extends FkApiResponse {
	private String orderId;

	public FkApiResponseCheckout(String jsonResponse) {
		super(jsonResponse);
	}

	public String getOrderId() {
		return orderId;
	}

	@Override
	protected void parseResponse(JsonParser jp) {
		// After parsing, a reply without orderId yields "" rather than null. Before parsing, or
		// if the reply cannot be parsed, the getter returns null.
		orderId = "";

		try {
			if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					if("orderId".equals(fieldName))
						orderId = jp.getText();
					else
						jp.skipChildren();
				}
			} else {
				jp.skipChildren();
			}
		} catch (IOException e) {
			orderId = null;
		}
	}
}
