/*
 * A WalletCharger whose launchActivityForResult hook starts the intent with startActivityForResult
 * on the superclass's iActivity field, so the result comes back to that activity's
 * onActivityResult. The constructor passes every argument unchanged to WalletCharger.
 */
package com.flipkart.components;

import android.app.Activity;
import android.content.Intent;

import com.flipkart.listeners.onWalletChargerListener;

public class ActivityWalletCharger extends WalletCharger {

	public ActivityWalletCharger(Activity activity,
			onWalletChargerListener onWalletChargerListener, int currAmount,
			int backgroundColor, int backgroundResId, int activityId) {
		super(activity, onWalletChargerListener, currAmount, backgroundColor,
				backgroundResId, activityId);
	}

	@Override
	protected void launchActivityForResult(Intent intent, int requestCode) {
		iActivity.startActivityForResult(intent, requestCode);
	}

}
