/*
 * Builds a session login request on getSurl that sends an email id and a password.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestLogin extends FkApiRequest {
	public FkApiRequestLogin(String username, String password) {
		super(appSettings.instance.getSurl(),
				appSettings.instance.getVer(), Actions.session.value(),
				Methods.login.value());
		// A null or empty argument falls back to the credentials stored in appSettings, and each
		// of the two is checked on its own.
		if(username==null || username.length()==0)
			username=appSettings.instance.getUsername();
		if(password==null || password.length()==0)
			password=appSettings.instance.getPassword();
		setParam(Params.emailId.value(), username);
		setParam(Params.password.value(), password);
	}
}
