/*
 * Sends one handled exception to the Crittercism crash-reporting service on a new background
 * thread, with verbose log markers around the call and any failure swallowed.
 */
package com.flipkart.commonlib;

import com.crittercism.app.Crittercism;

class CrittercismReporter implements Runnable {

	Throwable toReport;
	
	public CrittercismReporter(Throwable toReport) {
		this.toReport = toReport;
	}  

	public void logException(){
		
		new Thread(this).start();
	}

	public void run() {
		try {
			Logger.verbose("CrittercismReporter", "Before logHandledException");
			Crittercism.logHandledException(toReport);
			Logger.verbose("CrittercismReporter", "After logHandledException");
		} catch (Throwable ignore) {
		}
	}

}
