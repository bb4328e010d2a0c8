/*
 * Holds the version string and the strict flag read from the RESPONSE object that the base class
 * passes to parseResponse. The base parse skips the appSettings refresh for this type only.
 */
package com.flipkart.api.jackson.response;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FKApiResponseVersionInfo extends FkApiResponse {
	private String latestVersion;
	private boolean isMandatory;

	public FKApiResponseVersionInfo(String jsonResponse) {
		super(jsonResponse);
		// latest version number ,  strict
	}
	public String getLatestVersion(){
		return latestVersion;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	@Override
	protected void parseResponse(JsonParser jp) {
		try {
			if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					// Other keys are skipped along with their nested children. Parse errors are
					// swallowed, leaving the fields as read so far, which default to null and
					// false.
					if("version".equals(fieldName))
						latestVersion=jp.getText();
					else if("strict".equals(fieldName))
						isMandatory=jp.getValueAsBoolean();
					else
						jp.skipChildren();
				}

			} else {
				jp.skipChildren();
			}
		} catch (JsonParseException e) {
		} catch (IOException e) {
		}
	}

}
