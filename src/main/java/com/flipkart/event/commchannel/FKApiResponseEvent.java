/*
 * Puts a response listener and an API response into the arguments, the listener under the activity
 * key that UiEventHandler reads to reach the UI thread.
 */
package com.flipkart.event.commchannel;

import com.flipkart.api.jackson.response.FkApiResponse;
import com.flipkart.event.Event;
import com.flipkart.listeners.OnApiResponseListener;
import com.flipkart.utils.GlobalStrings;

public class FKApiResponseEvent extends Event{
	
	public FKApiResponseEvent(OnApiResponseListener uiThreadRunner, FkApiResponse fkApiResponse) {
		super();
		args.put(GlobalStrings.activity.getStringVal(), uiThreadRunner);
		args.put(GlobalStrings.response.getStringVal(), fkApiResponse);

	}
}
