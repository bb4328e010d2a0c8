/*
 * Requests the languages list under digitalmusic with no extra params; this action has no case in
 * calculateRequestType, so the type stays INVALID.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestLanguages extends FkApiRequest {
	
	public FkApiRequestLanguages() {
		super(appSettings.instance.getUrl(), appSettings.instance.getVer(),
				Actions.languages.value(), Methods.digitalmusic.value());
	
	}

}
