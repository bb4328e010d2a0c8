/*
 * Event that keeps a request, its id and the raw response string in its own fields rather than in
 * the inherited arguments; all three are filled through setters after construction.
 */
package com.flipkart.event.commchannel;

import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.event.Event;

public class FKApiResponseEventInternal extends Event {

	private String id;
	private FkApiRequest req;
	private String resp;

	public String getId() {
		return id;
	}
	
	public FkApiRequest getReq() {
		return req;
	}
	
	public String getResp() {
		return resp;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setReq(FkApiRequest req) {
		this.req = req;
	}
	
	public void setResp(String resp) {
		this.resp = resp;
	}

	
}
