/*
 * Holds the "sid" and "query" values of a request block as strings in a map, read once from a
 * parser or copied from another instance.
 */
package com.flipkart.api.jackson.response.components;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class RequestInformation{
	
	private Map<String, Object> reqProps;

	/**
	 * Entries are copied into a new map, so changes to one instance's map do not affect the other,
	 * though the values are shared.
	 */
	public RequestInformation(RequestInformation reqInfo) {
		reqProps = new HashMap<String, Object>();
		for(String key : reqInfo.reqProps.keySet())
			this.reqProps.put(key, reqInfo.reqProps.get(key));
	}
	
	public RequestInformation(JsonParser jp) {
		reqProps = new HashMap<String, Object>();
		String key;
		try{
			// The parser is expected to sit at the opening of the object; only "sid" and "query"
			// are stored, and parse errors stop reading with the entries read so far kept.
			while(jp.nextToken() != JsonToken.END_OBJECT) {
				key = jp.getCurrentName();
				jp.nextToken();
				if("sid".equals(key))
					reqProps.put(key, jp.getText());
				else if("query".equals(key))
					reqProps.put(key, jp.getText());
				else
					jp.skipChildren();
			}
		}
		catch (JsonParseException e) {}
		catch (IOException e) {}
	}
	
	/**
	 * Returns null for any key other than "sid" or "query", and for either of those when it was
	 * absent from the JSON.
	 */
	public Object get(String key) {
		return reqProps.get(key);
	}
}
