/*
 * Requests landing content under digitalmusic with a count and the user's language preference; it
 * classifies as LANDING.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.managers.FlytePreferenceManager;
import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestLanding extends FkApiRequest {
	
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_COUNT = "count";
	
	public FkApiRequestLanding(int count) {
		super(appSettings.instance.getUrl(), appSettings.instance.getVer(),
				Actions.landing.value(), Methods.digitalmusic.value());
		setParam(KEY_COUNT, String.valueOf(count));
		// A null language preference is left out of the URL when generateUrl fails to encode it.
		setParam(KEY_LANGUAGE, FlytePreferenceManager.instance.getLanguagePreference());
	
	}

}
