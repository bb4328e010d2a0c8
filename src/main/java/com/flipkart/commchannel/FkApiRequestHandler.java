/*
 * Runs one API request on its own thread and reports the result to an FkApiResponseHandler.
 * sendRequest stores the request and starts a thread on this object. run calls FkApiClient, logs
 * any exception through ErrorReporter, and then offers the JSON to the observer unless cancel()
 * has cleared it first.
 */
package com.flipkart.commchannel;

import com.flipkart.api.jackson.FkApiClient;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.ErrorType;
import com.flipkart.listeners.FkApiResponseHandler;

import java.util.HashMap;
import java.util.Map;

public class FkApiRequestHandler implements Runnable {
	
	FkApiResponseHandler iObserver;
	Object iObserverLock;
	FkApiRequest iReq;
	
	public FkApiRequestHandler(FkApiResponseHandler aObserver) {
		this.iObserver = aObserver;
		iObserverLock = new Object();
	}
	public void cancel() {
		iObserver = null;
	}

	@Override
	public void run() {
		String responseJson = null;
		boolean exception_thrown = false;
		try {
			responseJson = FkApiClient.instance.processRequest(iReq);
		} catch (Exception e) {
		    Map<String, Object> errContext = new HashMap<String, Object>();
			errContext.put("Message", "Exception while processing fk api request");
			// The request type is added only when a request was set, since run can execute without
			// sendRequest having been called.
			if(iReq != null)
				errContext.put("Request", iReq.getRequestType().name());
		    ErrorReporter.logError(ErrorType.RequestHandler, errContext , e);
			exception_thrown = true;
		}
		try {
			// The observer is checked at notification time, so a cancel() that lands before this
			// point suppresses the callback.
			if(iObserver != null) {
				if(exception_thrown == false) {
					iObserver.offerFkApiResponseEvent(this, FkApiResponseHandler.TFkApiResponseHandlerEvent.EEventResponseReceived, iReq, responseJson);
				} else {
					// A failed request is still reported as EEventResponseReceived, with a null
					// JSON string in place of a body.
					iObserver.offerFkApiResponseEvent(this, FkApiResponseHandler.TFkApiResponseHandlerEvent.EEventResponseReceived, iReq, (String) null);
				}
			}
		} catch (Exception e) {
			ErrorReporter.logError(e);
		}
	}
	
	public void sendRequest(FkApiRequest aReq) {
		iReq = aReq;
		(new Thread(this)).start();
	}
}
