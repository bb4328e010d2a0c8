/*
 * Builds the request that sends the given current app version to the server's version action,
 * under the androidMp3 method.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestLatestAppVersion extends FkApiRequest {
	public FkApiRequestLatestAppVersion(String currentVersion) {
		super(appSettings.instance.getUrl(),appSettings.instance.getVer(),Actions.version.value(),Methods.androidMp3.value());
		setParam(Params.currentVersion.value(),currentVersion);
	}

}
