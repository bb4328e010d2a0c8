/*
 * Receives GCM callbacks and logs each one. Incoming messages are handed to the push notification
 * manager, and a new registration id is forwarded to that manager's registration method. The
 * no-argument constructor reads the sender id from the same manager, so the manager must supply it
 * before the service is created.
 */
package com.flipkart.flyte;

import android.content.Context;
import android.content.Intent;

import com.flipkart.commonlib.Logger;
import com.flipkart.push.PushNotificationManager;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	public static String TAG = "GCMIntentService";
	
	public GCMIntentService() {
		super(PushNotificationManager.getInstance().getGCM_SENDER_ID());
		Logger.debug(TAG, "GCMIntentService constructor called");
	}

	public GCMIntentService(String senderId) {
		super(senderId);
		Logger.debug(TAG, senderId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Logger.debug(TAG, "onError: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Logger.debug(TAG, "onMessage: " + intent);
		PushNotificationManager.getInstance().handlePushMessage(context, intent);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Logger.debug(TAG, "onRecoverableError: " + errorId);
		// Returning false tells the GCM base service not to retry the operation after a
		// recoverable error.
		return false;
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Logger.debug(TAG, "onRegistered: " + registrationId);
		PushNotificationManager.getInstance().registerWithStackMob(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Logger.debug(TAG, "onUnregistered: " + registrationId);
	}
}
