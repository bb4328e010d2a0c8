/*
 * Reads a login reply's JSON object into a boolean status and a session id, held in fields that
 * start as false and empty. A parse or I/O error ends the walk quietly, so each field keeps
 * whatever was read before the error.
 */
package com.flipkart.api.jackson.response;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseGoogleLogin extends FkApiResponse {
	private static String KKeyResponseSid = "sid";
	private static String KKeyResponseStatus = "status";
	private boolean iStatus = false;
	private String iSid = "";

	public FkApiResponseGoogleLogin(final String aEntity) {

		super(aEntity);
	}

	public String getResponseSid() {
		return iSid;
	}

	public boolean getResponseStatus() {
		return iStatus;
	}

	@Override
	protected void parseResponse(final JsonParser parser) {
		try {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String value = parser.getCurrentName();
					if (KKeyResponseStatus.equals(value)) {
						parser.nextToken();
						setResponseStatus(parser.getBooleanValue());
					} else if (KKeyResponseSid.equals(value)) {
						parser.nextToken();
						setResponseSid(parser.getText());
					} else {
						// The parser is on the key here, where skipChildren does nothing; the next
						// pass lands on the value, which is still named by this key, and skips a
						// nested object or array whole.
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

	public void setResponseSid(final String aResponseSid) {
		// A null sid is ignored, keeping the earlier one.
		if (aResponseSid != null) {
			iSid = aResponseSid;
		}
	}

	public void setResponseStatus(final boolean aResponseStatus) {
		this.iStatus = aResponseStatus;
	}

}
