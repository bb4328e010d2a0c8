/*
 * Stand-in for the old Facebook sign-in SDK. The signed-in account of the device is held here:
 * a run or test gives it with setDeviceAccount. authorize completes at once with that account's
 * token, or reports cancel when the device has none.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static String deviceToken;
	private static long deviceTokenExpires;

	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
	}

	/** The account the device is signed in with; a null token means none. */
	public static void setDeviceAccount(String token, long expires) {
		deviceToken = token;
		deviceTokenExpires = expires;
	}

	public void authorize(Activity activity, String[] permissions, int requestCode, DialogListener listener) {
		authorize(listener);
	}

	public void authorize(android.support.v4.app.Fragment fragment, String[] permissions, int requestCode,
			DialogListener listener) {
		authorize(listener);
	}

	private void authorize(DialogListener listener) {
		if (deviceToken == null) {
			listener.onCancel();
			return;
		}
		accessToken = deviceToken;
		accessExpires = deviceTokenExpires;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long expires) {
		accessExpires = expires;
	}

	public boolean isSessionValid() {
		return accessToken != null && accessToken.length() > 0
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}
}
