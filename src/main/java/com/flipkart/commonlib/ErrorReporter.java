/*
 * Static entry points for error reporting. Every report is logged as a warning, and only an
 * ErrorType.Unknown report that carries a throwable also goes to Crittercism through
 * CrittercismReporter.
 */
package com.flipkart.commonlib;

import com.crittercism.app.Crittercism;

import java.util.Map;

public class ErrorReporter {

	private static final String TAG = "ErrorReporter";

	public static void leaveBreadcrumb(String title, String breadcrumbMsg) {
		try {
			Crittercism.leaveBreadcrumb(title + " : " + breadcrumbMsg);
		} catch (Throwable ignore) {

		}
	}

	public static void logError(ErrorType errorType,
			Map<String, Object> errorData) {
		logError(errorType, errorData, null);
	}

	public static void logError(ErrorType errorType,
			Map<String, Object> errorData, Throwable throwable) {
		try {
			// A null errorType makes toString throw here, and the surrounding catch swallows it,
			// so such a call logs and sends nothing.
			Logger.warn(TAG, String.format("Reporting errorType: %s",
					errorType.toString()), throwable);
			if (errorType == ErrorType.Unknown && throwable != null) {
				new CrittercismReporter(throwable).logException();
			}
		} catch (Throwable ignore) {

		}
	}

	public static void logError(Throwable throwable) {
		logError(ErrorType.Unknown, null, throwable);
	}

}
