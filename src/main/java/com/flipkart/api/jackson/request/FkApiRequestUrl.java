/*
 * Wraps any URL as a request tagged with the caller's request type.
 */
package com.flipkart.api.jackson.request;

public class FkApiRequestUrl extends FkApiRequest {
	public FkApiRequestUrl(String url, RequestType requestType) {
		super(url);
		setRequestType(requestType);
	}
}
