/*
 * Builds a list-action request whose method comes from the caller and tags it with a request type.
 * It sends vertical, start and count parameters, with the two numbers as decimal strings.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestListData extends FkApiRequest {
	
	public static final String KEY_VERTICAL = "vertical";
	public static final String KEY_START = "start";
	public static final String KEY_COUNT = "count";
	
	public FkApiRequestListData(String method, String vertical, int start, RequestType requestType, int count) {
		super(appSettings.instance.getUrl(),appSettings.instance.getVer(),Actions.list.value(),method);
		setRequestType(requestType);
		setParam(KEY_VERTICAL,vertical);
		setParam(KEY_START,String.valueOf(start));
		setParam(KEY_COUNT,String.valueOf(count));
	}
}
