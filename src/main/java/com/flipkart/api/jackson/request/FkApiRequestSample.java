/*
 * Wraps a ready-made URL as a request typed PREVIEW_TRACK.
 */
package com.flipkart.api.jackson.request;

public class FkApiRequestSample extends FkApiRequest {
	
	public FkApiRequestSample(String url) {
		super(url);
		setRequestType(RequestType.PREVIEW_TRACK);
	}
}
