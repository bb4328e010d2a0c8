/*
 * Activity-based token fetcher whose authorization goes through iFbEngine, using the held Activity
 * and the parent's dialog listener iDlgListener.
 */
package com.flipkart.utils;

import android.app.Activity;

import com.flipkart.listeners.onFacebookTokenFetchedListener;

public class ActivityFacebookTokenFetcher extends FacebookTokenFetcher {
	
	public ActivityFacebookTokenFetcher(Activity aActivity, onFacebookTokenFetchedListener aOnFacebookTokenFetcherListener) {
		super(aActivity, aOnFacebookTokenFetcherListener);
	}

	@Override
	public void doAuthorize(int aResultCode, String[] aPermissions) {
		// aResultCode is passed through unchanged, so the caller must pick a code that its
		// Activity's result handling recognises.
		iFbEngine.authorize(iActivity, aPermissions, aResultCode, iDlgListener);
	}
}
