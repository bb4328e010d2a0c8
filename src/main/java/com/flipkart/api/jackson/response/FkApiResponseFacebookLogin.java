package com.flipkart.api.jackson.response;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponseFacebookLogin extends FkApiResponse {
	private static String KKeyResponseSid = "sid";
	private static String KKeyResponseStatus = "status";

	private boolean iStatus = false;
	private String iSid = "";

	public FkApiResponseFacebookLogin(String jsonResponse) {
		super(jsonResponse);
	}

	public String getResponseSid() {
		return iSid;
	}

	public boolean getResponseStatus() {
		return iStatus;
	}

	/**
	 * Method used to parse response
	 * @param jp JsonParser for input stream
	 */
	@Override
	protected void parseResponse(JsonParser jp) {
		try {
			if (jp.getCurrentToken()==JsonToken.START_OBJECT) { 
				while (jp.nextToken()!=JsonToken.END_OBJECT) { 
					String lKey = jp.getCurrentName(); 
					// Advances inside each branch. For other keys, skipChildren on the name token
					// does nothing. The next pass then lands on the value, which is skipped there.
					if(KKeyResponseStatus.equals(lKey)) {
						jp.nextToken();
						// getBooleanValue throws on a non-boolean token. The catch then ends
						// parsing with status still false.
						setResponseStatus(jp.getBooleanValue());
					} else if(KKeyResponseSid.equals(lKey)) {
						jp.nextToken();
						setResponseSid(jp.getText());
					} else {
						jp.skipChildren(); 
					}
				}
			} else {
				jp.skipChildren();
			}
		} catch(JsonParseException jpe){
		} catch(IOException ioe){
		}
	}
	
	/**
	 * Method used to set sid
	 * @param aSid String value for sid
	 */
	public void setResponseSid(String aSid) {
		// A null is ignored, so the sid stays "" instead of becoming null.
		if(aSid != null)
			iSid=aSid;
	}

	/**
	 * Method used to set status as boolean value
	 * @param status boolean value for status
	 */
	public void setResponseStatus(boolean status) {
		iStatus = status;
	}

}
