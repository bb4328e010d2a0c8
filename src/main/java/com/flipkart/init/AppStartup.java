package com.flipkart.init;

import android.app.ActivityManager;
import android.content.Context;

import com.flipkart.commonlib.Logger;
import com.flipkart.library.OnlineLibraryUpdater;
import com.flipkart.managers.FlytePreferenceManager;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.DrawableBackgroudDownloader;
import com.flipkart.utils.Utils;

public class AppStartup {

	// Private members
	private static AppStartup 	  instance;
	private static final String  TAG = AppStartup.class.getSimpleName();
	
	// The interval at which the application should check for library updates.
	private final static int ONLINE_LIBRARY_UPDATE_INTERVAL = 180;
	private Context context;
	
  public AppStartup(){}
	
	/**
	 * Returns an instance of the AppStartup object
	 * @return AppStartup Object
	 */
	synchronized public static AppStartup getInstance(){
		if (instance == null)
		{
		  Logger.debug(TAG, "contextcheck: appStartup created");
			instance = new AppStartup();
		}
		return instance;
	}
	
	/**
	 * Initialise the background image downloading handler for the application
	 * @param context - Context for the app
	 */
	private void initDrawableBackground(Context context){
	  
	  // getMemoryClass gives the per-app heap limit in megabytes, which sizes the downloader.
	  ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	  
	  
	  int memory =        activityManager.getMemoryClass();
	  int appVersionCode;
	  
	  try{
      appVersionCode = Utils.getAppVersionNumber(context); 
	  }catch (Exception ex){
	    // A failed lookup falls back to version 0 so startup continues.
	    appVersionCode = 0;
	    
      String lError = (ex != null && ex.toString() != null) ? ex.toString() : "Unknown Error";	    
      Logger.debug(String.format("An error occured while trying to get the version number [%s]", lError));
	  }
	  
	  DrawableBackgroudDownloader.instance.initialize(true, memory, appVersionCode, context);
	}
	
	/**
	 * Get the application context that is being used
	 * @return context The context for this app
	 */
	public Context getApplicationContext(){
		return context;
	}
	
	/**
	 * The tasks to be executed while the app is performing the initialisation prior to the UI
	 * @param pContext
	 */
	public void performTasks(Context pContext){
	  Logger.debug(TAG, "Appstartup context is " + pContext.toString());
		
		// Save the context
		this.context = pContext;
		
		
		// Initialize the crittersism Api
		appSettings.instance.initializeCrittercism(pContext);
		
		// Initialise the background downloader. The optimum settings are based
		// on the memory available in the device.
		initDrawableBackground(pContext);
		
		// Load the settings from the settings file
		appSettings.instance.loadSettings();
		
		// Run the preference manager initialization
		FlytePreferenceManager.instance.initialize(pContext);
		
		// Run the polling library updater
		OnlineLibraryUpdater.instance.initialize(ONLINE_LIBRARY_UPDATE_INTERVAL, pContext);
	}

}
