/*
 * Reads an auto-suggest reply with Jackson's streaming parser. Inside the top-level object, only a
 * "suggestions" array is collected as strings, and every other field is skipped whole. Parse and
 * I/O errors are swallowed, which leaves whatever was gathered before the error.
 */
package com.flipkart.api.jackson.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Holds the suggestions read from the "suggestions" array; null when the reply had none.
 */
public class FkApiResponseSearchAutoSuggest extends FkApiResponse {
	private List<String> suggestions;

	public FkApiResponseSearchAutoSuggest(final String aEntity) {
		super(aEntity);
	}

	public List<String> getSuggestions() {
		return suggestions;
	}

	@Override
	protected void parseResponse(final JsonParser parser) {
		try {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String value = parser.getCurrentName();
					// Steps from the field name to its value, so the check below sees the value's
					// first token.
					parser.nextToken();
					if ("suggestions".equals(value) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
						// A second "suggestions" array replaces the first one.
						suggestions = new ArrayList<String>();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							suggestions.add(parser.getText());
						}
					} else {
						// skipChildren jumps past a nested object or array and does nothing on a
						// scalar, so the loop stays at this object's depth.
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
}
