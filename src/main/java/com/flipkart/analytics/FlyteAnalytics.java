/*
 * Starts a new thread per request, only while network is available; otherwise the request is
 * silently dropped.
 */
package com.flipkart.analytics;

import com.flipkart.miscellaneous.appSettings;

public class FlyteAnalytics {

	public static void sendTrackingData(AnalyticsRequest requestObj) {
		if(appSettings.instance.isNetworkAvailable())
		{
			AnalyticsRequestProcessor processor = new AnalyticsRequestProcessor(requestObj);
	        Thread mThread = new Thread(processor);
	        mThread.start();
		}
	}

}
