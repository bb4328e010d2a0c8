/*
 * Stand-in for the push client's base service: an IntentService that hands registration and
 * message intents to onRegistered, onUnregistered, onMessage and onError.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		// The sender ids are ignored in this stub, unlike the library, which keeps them.
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(intent.getAction())) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			} else if (error != null) {
				// Every error goes straight to onError here; the library first passes a
				// service-not-available error to onRecoverableError.
				onError(context, error);
			}
		}
	}
}
