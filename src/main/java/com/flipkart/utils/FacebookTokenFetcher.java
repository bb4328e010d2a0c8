/*
 * Wraps a Facebook engine built from the app id to fetch an access token and report the outcome to
 * an onFacebookTokenFetchedListener. authorize records a breadcrumb and hands the actual login to
 * a subclass's doAuthorize, and the activity's result must then be fed back through
 * authorizeCallback. The dialog listener turns each Facebook outcome into an error or event call,
 * and both reporting helpers post that call onto the activity's UI thread, so the observer always
 * runs there. Token and expiry reads and writes go straight to the shared engine.
 */
package com.flipkart.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.listeners.onFacebookTokenFetchedListener;
import com.flipkart.miscellaneous.FacebookConstants;
import com.flipkart.miscellaneous.Messages;

public abstract class FacebookTokenFetcher {

	private static final String TAG = FacebookTokenFetcher.class
			.getSimpleName();

	// --------------------------------------------------------members properties
	Activity iActivity;
	onFacebookTokenFetchedListener iObserver;
	Facebook iFbEngine;

	/**
	 * Keys under which onComplete places the token and its expiry in the bundle handed to the
	 * observer.
	 */
	public static String KKeyAccessToken = "access_token";
	public static String KKeyAccessExpires = "access_expires";

	// ------------------------------------------------------constructor / init
	public FacebookTokenFetcher(Activity tActivity,
			onFacebookTokenFetchedListener tObserver) {
		iActivity = tActivity;
		iObserver = tObserver;
		iFbEngine = new Facebook(FacebookConstants.AppId);
	}

	// ---------------------------------------------------------------- framework
	Facebook.DialogListener iDlgListener = new Facebook.DialogListener() {
		@Override
		public void onCancel() {
			String tErrMsg = Messages
					.getMessageFor(Messages.Types.LOGIN_CANCELLED);
			offerFacebookTokenError(
					onFacebookTokenFetchedListener.TFacebookTokenFetcherErrorType.EErrorCancel,
					tErrMsg);
		}

		@Override
		public void onComplete(Bundle values) {
			// The bundle Facebook passes in is not read; the token and expiry are taken from the
			// engine instead.
			Bundle intentBundle = new Bundle();
			intentBundle.putString(FacebookTokenFetcher.KKeyAccessToken,
					iFbEngine.getAccessToken());
			intentBundle.putLong(FacebookTokenFetcher.KKeyAccessExpires,
					iFbEngine.getAccessExpires());
			offerFacebookTokenFetcherEvent(
					onFacebookTokenFetchedListener.TFacebookTokenFetcherEventType.EEventTypeAuthTokenReceived,
					intentBundle);
		}

		@Override
		public void onError(DialogError e) {
			String tErrMsg = e.toString();
			offerFacebookTokenError(
					onFacebookTokenFetchedListener.TFacebookTokenFetcherErrorType.EErrorFacebook,
					tErrMsg);
		}

		@Override
		public void onFacebookError(FacebookError e) {
			String tErrMsg = e.toString();
			offerFacebookTokenError(
					onFacebookTokenFetchedListener.TFacebookTokenFetcherErrorType.EErrorFacebook,
					tErrMsg);
		}
	};

	// ---------------------------------------------------------------- protocol
	public void authorize(int tRequestCode, String[] tPermissions) {
		ErrorReporter.leaveBreadcrumb(TAG,
				"Authorizing facebook");
		doAuthorize(tRequestCode, tPermissions);
	}

	/**
	 * Subclasses start the login here; authorize calls it right after leaving the breadcrumb.
	 */
	public abstract void doAuthorize(int tRequestCode, String[] tPermissions);

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		iFbEngine.authorizeCallback(requestCode, resultCode, data);
	}

	public Facebook getFacebookObj() {
		return iFbEngine;
	}

	public void setAccessToken(String token) {
		// A null token is ignored, leaving whatever token the engine already holds.
		if (token != null)
			iFbEngine.setAccessToken(token);
	}

	public String getAccessToken() {
		return iFbEngine.getAccessToken();
	}

	public void setAccessExpires(long expiresIn) {
		iFbEngine.setAccessExpires(expiresIn);
	}

	public long getAccessExpires() {
		return iFbEngine.getAccessExpires();
	}

	public boolean isSessionValid() {
		return iFbEngine.isSessionValid();
	}

	private void offerFacebookTokenError(
			final onFacebookTokenFetchedListener.TFacebookTokenFetcherErrorType tError,
			final String tErrMsg) {
		// With no observer the result is dropped; otherwise delivery is queued on the activity's
		// UI thread, so the thread this runs on does not matter.
		if (iObserver != null)
			iActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					iObserver.onFacebookTokenFetchError(tError, tErrMsg);
				}
			});
	}

	private void offerFacebookTokenFetcherEvent(
			final onFacebookTokenFetchedListener.TFacebookTokenFetcherEventType tEventType,
			final Bundle bundle) {
		if (iObserver != null)
			iActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					iObserver.onFacebookTokenFetcherEvent(tEventType, bundle);
				}
			});
	}
}
