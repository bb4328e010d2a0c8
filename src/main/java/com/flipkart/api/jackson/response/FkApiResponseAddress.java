/*
 * Parses the RESPONSE object of an address reply into a list of Address objects. Each one is read
 * by JsonDeserializer.parseAddress from the addresses array.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.api.jackson.JsonDeserializer;
import com.flipkart.components.Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseAddress extends FkApiResponse {
	private List<Address> addressList;
	private int count;

	public FkApiResponseAddress(String jsonResponse) {
		super(jsonResponse);
	}

	public List<Address> getAddressList() {
		return addressList;
	}

	public int getCount() {
		return count;
	}

	@Override
	public void parseResponse(JsonParser jp) {
		// Both are reset on each parse, so a repeat call does not append to an old list. Once
		// parseResponse has run, the list is empty rather than null.
		count = 0;

		addressList = new ArrayList<Address>();
		try {
			if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					if("addresses".equals(fieldName)){
						if (jp.getCurrentToken() == JsonToken.START_ARRAY) { // If the records are in an array
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								addressList.add(JsonDeserializer.parseAddress(jp));
							}
							// count is set only after the whole array is read. An error partway
							// through leaves count at 0, while the list keeps the addresses
							// already read.
							count=addressList.size();
						} else {
							jp.skipChildren();
						}
					}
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
