package com.flipkart.init;

import android.app.Application;

import com.flipkart.commonlib.ErrorReporter;

/**
 * This class is used so that the vm creates it before when any app component starts 
 * */
public class ApplicationInit extends Application {
	private static final String TAG = ApplicationInit.class.getSimpleName();
	
	@Override
	public void onCreate(){
		super.onCreate();
		AppStartup.getInstance().performTasks(getApplicationContext());
		ErrorReporter.leaveBreadcrumb(TAG, "Application initialized ( Crittercism, Parse )");
	}

}
