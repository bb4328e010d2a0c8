/*
 * Builds digital-library requests for the account action on getSurl. One form pages the library by
 * start and count; the other asks for changes since a last-sync value. Either form can add
 * sort=desc.
 */
package com.flipkart.api.jackson.request;

import com.flipkart.miscellaneous.appSettings;

public class FkApiRequestLibrary extends FkApiRequest {

	private static final String KEY_COUNT = "count";
	private static final String KEY_START = "start";
	private static final String KEY_SORT = "sort";
	private static final String KEY_LAST_SYNC = "last_sync";
	public FkApiRequestLibrary(boolean sort, int start, int count) {
		super(appSettings.instance.getSurl(),appSettings.instance.getVer(),Actions.account.value(),Methods.getDigitalLibrary.value());
		if (sort) setParam(KEY_SORT,"desc");
		setParam(KEY_COUNT,String.valueOf(count));
		setParam(KEY_START,String.valueOf(start));
	}
	
	public FkApiRequestLibrary(boolean sort, String last_sync) {
		super(appSettings.instance.getSurl(),appSettings.instance.getVer(),Actions.account.value(),Methods.getDigitalLibrary.value());
		if (sort) setParam(KEY_SORT,"desc");
		// A null or empty last-sync value adds no last_sync parameter, so the request goes out
		// without it.
		if(last_sync != null && last_sync.length() > 0){
			setParam(KEY_LAST_SYNC, last_sync);
		}		
	}

}
