/*
 * Builds an autosuggest request for a keyword under the digitalmusic method, with rows fixed at 5.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.GlobalStrings;

public class FkApiRequestSearchAutoSuggest extends FkApiRequest {

	public FkApiRequestSearchAutoSuggest(String keyword) {
		super(appSettings.instance.getUrl(), appSettings.instance
				.getVer(), Actions.autosuggest.value(), Methods.digitalmusic
				.value());
		// The query key comes from GlobalStrings rather than from Params.
		setParam(GlobalStrings.query.getStringVal(), keyword);
		setParam("rows","5");
	}
}
