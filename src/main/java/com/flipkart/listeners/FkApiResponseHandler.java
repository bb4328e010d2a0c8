/*
 * Receives an API result string together with the request handler and the request it came from;
 * the only event is response received.
 */
package com.flipkart.listeners;

import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.commchannel.FkApiRequestHandler;

public interface FkApiResponseHandler {
	static enum TFkApiResponseHandlerEvent {
    EEventResponseReceived,
  };
	
  public void offerFkApiResponseEvent(FkApiRequestHandler controller, TFkApiResponseHandlerEvent eventType, FkApiRequest iOrigin, String iResult);
}
