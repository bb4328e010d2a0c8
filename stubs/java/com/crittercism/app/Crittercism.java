/*
 * Stand-in for the error-reporting SDK: breadcrumbs and handled exceptions go to the log
 * (tag "Crittercism") instead of the outside service.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {
	public static final String TAG = "Crittercism";

	public static void initialize(Context context, String appId) {
		Log.i(TAG, "initialize " + appId);
	}

	public static void leaveBreadcrumb(String breadcrumb) {
		Log.i(TAG, "breadcrumb " + breadcrumb);
	}

	public static void logHandledException(Throwable throwable) {
		Log.w(TAG, "handled exception", throwable);
	}
}
