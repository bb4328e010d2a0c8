/*
 * Collects which supported verticals a search response lists under results.classification in its
 * primary, secondary and tertiary arrays. The constructor fixes three supported names, and
 * parseResponse walks three levels of nested objects, skipping every other key and any value of
 * the wrong shape, then adds each array entry found in the supported list to availableVerticals.
 */
package com.flipkart.api.jackson.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseSearchGroup extends FkApiResponse {
	
	private List<String> availableVerticals;
	private List<String> supportedVerticals;
	
	public FkApiResponseSearchGroup(String src) {
		super(src);
		// Only these three names can ever reach availableVerticals; any other entry in the
		// classification arrays is ignored.
		supportedVerticals = new ArrayList<String>();
		supportedVerticals.add("digitalsongs");
		supportedVerticals.add("digitalalbums");
		supportedVerticals.add("digitalartists");
		availableVerticals = new ArrayList<String>();
	}

	public List<String> getAvailableVerticals() {
		return availableVerticals;
	}
	
	@Override
	protected void parseResponse(JsonParser jp) {
		String key1, key2, key3;
		String vertical;
		
		try{
			if(jp.getCurrentToken() == JsonToken.START_OBJECT)
				while(jp.nextToken() != JsonToken.END_OBJECT) {
					key1 = jp.getCurrentName();
					jp.nextToken();
					// Only a "results" object is entered; other keys and a non-object "results"
					// are skipped whole.
					if("results".equals(key1)){
						if(jp.getCurrentToken() != JsonToken.START_OBJECT) {
							jp.skipChildren();
							continue;
						}
					}
					else {
						jp.skipChildren();
						continue;
					}
					// Walks the keys inside "results", entering only a "classification" object.
					while(jp.nextToken() != JsonToken.END_OBJECT) {
						key2 = jp.getCurrentName();
						jp.nextToken();
						if("classification".equals(key2)) {
							if(jp.getCurrentToken() != JsonToken.START_OBJECT) {
								jp.skipChildren();
								continue;
							}
						}
						else {
							jp.skipChildren();
							continue;
						}
						while(jp.nextToken() != JsonToken.END_OBJECT) {
							key3 = jp.getCurrentName();
							jp.nextToken();
							// Any of the three tiers counts equally, and each must be an array to
							// be read.
							if("primary".equals(key3) || "secondary".equals(key3) || "tertiary".equals(key3)) {
								if(jp.getCurrentToken() != JsonToken.START_ARRAY) {
									jp.skipChildren();
									continue;
								}
							}
							else {
								jp.skipChildren();
								continue;
							}
							while(jp.nextToken() != JsonToken.END_ARRAY) {
								vertical = jp.getText();
								// Duplicates are kept, so "digitalsongs" listed in both primary
								// and secondary is added twice.
								if(supportedVerticals.contains(vertical)) {
									availableVerticals.add(vertical);
								}
							}
						}
					}
				}
			else
				jp.skipChildren();
		}
		catch (JsonParseException e) {}
		catch (IOException e) {}
	}
}
