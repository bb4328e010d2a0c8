package com.flipkart.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.flipkart.flyte.R;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.Utils;

import java.net.URLEncoder;

/**
 * Shows a landing or promotion layout for a fixed time on a background thread, then finishes; if
 * the activity is destroyed before the timer ends, the whole process exits.
 */
public class Splash extends Activity {
	protected boolean _active = true;
	protected int _splashTime = (2500); // time to display the splash screen in
										// ms
	private boolean kill = true;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The choice comes from Utils.isAfterFlyteAnniversaryPromo and sets the wait to 2500 or
		// 3000 ms.
		if (Utils.isAfterFlyteAnniversaryPromo()) {
			setContentView(R.layout.landing_page);
			_splashTime = 2500;
		} else {
			setContentView(R.layout.promotion_banner);
			_splashTime = 3000;
		}
		
		appSettings.instance.setDeviceName(URLEncoder.encode(Build.DEVICE));
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// Waits in 100 ms steps, so 3000 ms takes 30 sleeps; waited only grows while
					// _active is true.
					while (_active && (waited < _splashTime)) {
						sleep(100);
						if (_active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					return;
				} finally {
					// Clearing kill before finish tells onDestroy this was the timed close, so it
					// skips System.exit; this also runs after an interrupt, because finally
					// follows the return.
					kill = false;
					finish();
					interrupt();
				}
			}
		};
		splashTread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// exit the app when the splash screen is closed before its timer finished
		if (kill) {
			System.exit(0);
		}
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig);    	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
