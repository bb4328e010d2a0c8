/*
 * Builds the account signup request on getSurl, sending the email id and password exactly as
 * given, with no fallback to stored credentials.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestSignup extends FkApiRequest {
	public FkApiRequestSignup(String username, String password) {
		super(appSettings.instance.getSurl(),appSettings.instance.getVer(),Actions.account.value(),Methods.signup.value());
		setParam(Params.emailId.value(),username);
		setParam(Params.password.value(), password);
	}
}
