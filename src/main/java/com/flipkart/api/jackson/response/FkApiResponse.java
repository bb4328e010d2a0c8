/*
 * Base for API responses: it holds the raw JSON text, and populateResponseObject parses the common
 * envelope fields, handing the RESPONSE value to each subclass's parseResponse. After parsing,
 * every response except FKApiResponseVersionInfo goes to appSettings.instance.refresh. Parse
 * failures are logged and leave the fields as read so far.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.response.components.RequestInformation;
import com.flipkart.api.jackson.response.components.SessionInformation;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.miscellaneous.appSettings;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class FkApiResponse {
	public static final int OK_200=200;
	public static final String ERROR_UNKNOWN = "ERROR_UNKNOWN";
	private FkApiRequest.RequestType requestType;
	private int statusCode;
	private String status;
	private String jsonResponse;
	private String errorCode;
	private String errorMsg;
	@SuppressWarnings("unused")
	private static final String TAG="FkApiResponse";
	private RequestInformation request;
	private SessionInformation session;

	/**
	 * Copy constructor: session and request are rebuilt from the source's objects, while
	 * jsonResponse and requestType are not copied and stay null.
	 */
	public FkApiResponse(FkApiResponse response) {
		status = response.status;
		statusCode = response.statusCode;
		errorCode = response.errorCode;
		errorMsg = response.errorMsg;
		session = new SessionInformation(response.session);
		request = new RequestInformation(response.request);
	}

	public FkApiResponse(String jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	public String getError() {
		return errorMsg;
	}
	public String getErrorCode(){
		return errorCode;
	}

	public String getJsonResponse() {
		return jsonResponse;
	}

	public RequestInformation getRequest() {
		return request;
	}

	public FkApiRequest.RequestType getRequestType() {
		return requestType;
	}

	public SessionInformation getSession() {
		return session;
	}

	public String getStatus() {
		return status;
	}

	public int getStatusCode(){
		return statusCode;
	}

	protected abstract void parseResponse(JsonParser jp);

	/**
	 * Nothing is parsed until this is called, so before that the getters return null, or 0 for the
	 * status code.
	 */
	public void populateResponseObject() {
		processResponse(jsonResponse);
	}

	private void processResponse(String jsonResponse) {
		JsonParser jp;
		try {
			JsonFactory f = new JsonFactory();
			jp = f.createJsonParser(jsonResponse);
			// Moves to the first token; a body that is not an object is skipped whole.
			jp.nextToken();
			if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				// Each pass reads a field name and then moves onto its value. Every branch must
				// consume that value in full so that the next nextToken lands on the following
				// name.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					if("STATUS".equals(fieldName))
						status=jp.getText();
					else if("STATUS_CODE".equals(fieldName))
						statusCode=Integer.parseInt(jp.getText());
					else if("REQUEST".equals(fieldName)){						
						request= new RequestInformation(jp);
					}
					else if("RESPONSE".equals(fieldName))
						parseResponse(jp);
					else if("SESSION".equals(fieldName)){						
						session= new SessionInformation(jp);
					}
					else if("ERROR_CODE".equals(fieldName))
						errorCode= jp.getText();
					else if("ERROR_MSG".equals(fieldName))
						errorMsg=jp.getText();
					else
						jp.skipChildren();
				}
			} else {
				jp.skipChildren();
			}
			jp.close();
		} catch (JsonParseException jpe){
			/* Log error as JSON Parsing Exception */
			ErrorReporter.logError(jpe);
		} catch (IOException ioe){
			/* Log error as IO Exception */
			ErrorReporter.logError(ioe);
		} catch (Exception e){
			/* Log error as Unknown Error */
			ErrorReporter.logError(e);
		}

		// Version info responses don't refresh the app settings
		boolean omitRefresh = false;
		try{
			// Exact class names are compared, so a subclass of FKApiResponseVersionInfo would
			// still refresh the settings.
			if (this.getClass().getName().compareTo(FKApiResponseVersionInfo.class.getName()) == 0) {
				omitRefresh = true;
			}
		} catch (Exception ee) {
			// Ignore this error
		}

		// The refresh runs even when parsing failed, using whatever fields were set.
		if(!omitRefresh)
			appSettings.instance.refresh(this);
	}

	public void setRequestType(FkApiRequest.RequestType requestType) {
		this.requestType = requestType;
	}
}
