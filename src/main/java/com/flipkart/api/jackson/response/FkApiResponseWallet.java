/*
 * Wallet response that keeps only the "balance" value as text.
 */
package com.flipkart.api.jackson.response;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseWallet extends FkApiResponse {
	
	private String balance;

	public FkApiResponseWallet(String src) {
		super(src);
	}
	
	public String getBalance() {
		return balance;
	}
	
	@Override
	protected void parseResponse(JsonParser jp) {
		String key;
		// The balance defaults to "0" when the key is absent or parsing fails before it.
		balance = "0";
		try{
			// No START_OBJECT check is made here, so the parser is expected to sit at the opening
			// of the object; other keys are skipped whole.
			while(jp.nextToken() != JsonToken.END_OBJECT) {
				key = jp.getCurrentName();
				jp.nextToken();
				if("balance".equals(key))
					balance = jp.getText();
				else
					jp.skipChildren();
			}
		}
		catch (JsonParseException e) {}
		catch (IOException e) {}
	}
}
