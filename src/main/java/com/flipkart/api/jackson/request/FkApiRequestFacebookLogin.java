/*
 * Session-action fbLogin request on appSettings' getSurl base, sending the given token as
 * access_token; it classifies as FACEBOOK_LOGIN.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestFacebookLogin extends FkApiRequest {

	public FkApiRequestFacebookLogin(String token) {
		super(appSettings.instance.getSurl(), appSettings.instance.getVer(),
				Actions.session.value(), Methods.fbLogin.value());
		setParam(Params.access_token.value(), token);
	}

}
