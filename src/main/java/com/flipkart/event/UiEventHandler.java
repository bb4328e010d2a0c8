/*
 * Base handler that reads an Activity from the event's arguments and runs handle on that
 * activity's UI thread. Without an activity, handle is skipped, yet execute still returns true.
 */
package com.flipkart.event;

import android.app.Activity;

import com.flipkart.utils.GlobalStrings;

public abstract class UiEventHandler implements EventHandler{
	
	@Override
	public boolean execute(final Event event) {
		Activity uiThreadRunner = (Activity) event.getArgs().get(GlobalStrings.activity.getStringVal());
		if (uiThreadRunner != null) {
			uiThreadRunner.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					handle(event);
				}
			});
		}
		return true;
	}

	public abstract void handle(Event event);
}
