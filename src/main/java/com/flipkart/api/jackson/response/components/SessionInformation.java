/*
 * Holds session and account details read from a JSON object, or copied field by field from another
 * instance. The JSON constructor first sets every string to empty and the login flag to false,
 * then overwrites only the keys it finds, so absent keys read back as those defaults.
 */
package com.flipkart.api.jackson.response.components;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SessionInformation{
	
	private String id, nsid, vid, accountId, firstName, lastName, emailId;
	private boolean isLoggedIn; 

	/**
	 * Copies every field, all of which are strings or a boolean, so the copy shares nothing that
	 * can change.
	 */
	public SessionInformation(SessionInformation sessionInfo) {
		this.accountId = sessionInfo.accountId;
		this.emailId = sessionInfo.emailId;
		this.firstName = sessionInfo.firstName;
		this.id = sessionInfo.id;
		this.isLoggedIn = sessionInfo.isLoggedIn;
		this.lastName = sessionInfo.lastName;
		this.nsid = sessionInfo.nsid;
		this.vid = sessionInfo.vid;
	}
	public SessionInformation(JsonParser jp) {
		id = "";
		nsid = "";
		vid = "";
		accountId = "";
		firstName = "";
		lastName = "";
		emailId = "";
		isLoggedIn = false;
		String key;
		try{
			// The parser is expected to sit at the opening of the object; unknown keys are skipped
			// whole.
			while(jp.nextToken() != JsonToken.END_OBJECT) {
				key = jp.getCurrentName();
				jp.nextToken();
				if("id".equals(key))
					id = jp.getText();
				else if("nsid".equals(key))
					nsid = jp.getText();
				else if("vid".equals(key))
					vid = jp.getText();
				else if("isLoggedIn".equals(key))
					isLoggedIn = (jp.getText().compareToIgnoreCase("true")==0);
				else if("accountId".equals(key))
					accountId = jp.getText();
				else if("firstName".equals(key))
					firstName = jp.getText();
				else if("lastName".equals(key))
					lastName = jp.getText();
				else if("emailId".equals(key))
					emailId = jp.getText();
				else
					jp.skipChildren();
			}
		}
		catch(Exception e) {
		}
	}
	
	public String getAccountId() {
		return accountId;
	}
	
	public String getEmailId() {
		return emailId;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public String getId() {
		return id;
	}
	
	public boolean getIsLoggedIn() {
		return isLoggedIn;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public String getNsid() {
		return nsid;
	}
	
	public String getVid() {
		return vid;
	}
}
