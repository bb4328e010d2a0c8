/*
 * Contract for sinks that receive an error type, numeric code, data map and throwable.
 */
package com.flipkart.commonlib;

import java.util.Map;

interface Reporter {
	public void logError(ErrorType errorType, int errorCode, Map<String,Object> errorData, Throwable throwable);
}
