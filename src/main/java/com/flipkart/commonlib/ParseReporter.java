/*
 * Implements Reporter by storing the error type, code, data and throwable in fields, then starting
 * a new thread that runs this object's run method.
 */
package com.flipkart.commonlib;

import java.util.Map;

class ParseReporter implements Runnable, Reporter {
	
	ErrorType type;
	int errorCode;
	Map<String,Object> errorData; 
	Throwable throwable;
	
	public void logError(ErrorType errorType, int errorCode,
			Map<String, Object> errorData, Throwable throwable) {
		this.type = errorType;
		this.errorCode = errorCode;
		this.errorData = errorData;
		this.throwable = throwable;
		
		new Thread(this).start();
	}

	public void run() {
	}
}
