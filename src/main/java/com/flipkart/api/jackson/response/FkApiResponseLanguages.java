/*
 * Collects the text of each element of the top-level "languages" array into a list made once in
 * the constructor. Other keys are skipped, and a parse or I/O error stops reading quietly.
 */
package com.flipkart.api.jackson.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseLanguages extends FkApiResponse {
	private List<String> languages;

	public FkApiResponseLanguages(final String aEntity) {
		super(aEntity);
		// The list is created here, not in parseResponse, so the getter is non-null before parsing
		// and a second parse appends to the same list.
		setLanguages(new ArrayList<String>());
	}

	public List<String> getLanguages() {
		return languages;
	}

	@Override
	protected void parseResponse(final JsonParser parser) {
		try {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String value = parser.getCurrentName();
					parser.nextToken();
					if ("languages".equals(value)) {
						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
							while (parser.nextToken() != JsonToken.END_ARRAY) {
								getLanguages().add(parser.getText());
							}
						} else {

							parser.skipChildren();
						}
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

	public void setLanguages(List<String> languages) {
		this.languages = languages;
	}

}
