/*
 * Token fetcher for screens hosted in a fragment: authorization starts with the fragment instead
 * of the activity, so the login result goes to that fragment.
 */
package com.flipkart.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.flipkart.listeners.onFacebookTokenFetchedListener;

public class FragmentFacebookTokenFetcher extends FacebookTokenFetcher {
	Fragment iFragment;
	
	public FragmentFacebookTokenFetcher(Fragment aFragment, final Activity aMainActivity, final onFacebookTokenFetchedListener aOnFacebookTokenFetchedListener) {
		super(aMainActivity, aOnFacebookTokenFetchedListener);
		iFragment = aFragment;
	}

	@Override
	public void doAuthorize(final int aActivityId, final String[] aPermissions) {
		iFbEngine.authorize(iFragment, aPermissions, aActivityId, iDlgListener);
	}
}
