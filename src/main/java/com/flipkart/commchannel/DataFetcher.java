/*
 * Runnable started on a new thread by CommunicationChannel.sendRequest. It performs the request
 * through FkApiClient and fires an FKApiResponseEventInternal carrying the URL key, the request
 * and the raw response, which CommunicationChannel's handler passes to fireResponse.
 */
package com.flipkart.commchannel;

import com.flipkart.api.jackson.FkApiClient;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.commchannel.FKApiResponseEventInternal;

public class DataFetcher implements Runnable {
	private String id, resp;
	private FkApiRequest req;
	
	public DataFetcher(String id, FkApiRequest req) {
		this.id = id;
		this.req = req;
	}
	
	public void run() {
		resp = FkApiClient.instance.processRequest(req);
		FKApiResponseEventInternal event = new FKApiResponseEventInternal();
		event.setId(id);
		event.setReq(req);
		event.setResp(resp);
		EventRegistry.instance.fire(event);
	}
}
