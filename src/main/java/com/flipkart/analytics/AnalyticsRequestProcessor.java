/*
 * Sends a prepared request on whichever thread runs it: it sets account and currency, then calls
 * trackLink or track according to trackEvent.
 */
package com.flipkart.analytics;

public class AnalyticsRequestProcessor implements Runnable {

	private AnalyticsRequest	requestObj;
	
	public AnalyticsRequestProcessor(AnalyticsRequest _requestObj) {
		if(_requestObj != null)
			requestObj = _requestObj;
	}

	@Override
	public void run() {
		if(requestObj != null)
		{
			requestObj.tracker.account = "flipkart-android";
			requestObj.tracker.currencyCode = "INR";
			
			if(requestObj.trackEvent)
				requestObj.tracker.trackLink(requestObj.linkUrl, requestObj.linkType, requestObj.linkName);
			else
				requestObj.tracker.track();
		}
	}

}
