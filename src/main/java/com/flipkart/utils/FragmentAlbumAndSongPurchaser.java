/*
 * Fragment-hosted variant of the album and song purchaser. It keeps the base purchase logic but
 * starts activities and wallet top-ups through a fragment, so their results arrive at that
 * fragment's onActivityResult.
 */
package com.flipkart.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.flipkart.components.FragmentWalletCharger;
import com.flipkart.components.WalletCharger;
import com.flipkart.listeners.onAlbumAndSongPurchaserListener;

public class FragmentAlbumAndSongPurchaser extends AlbumAndSongPurchaser {
	Fragment iFragment;
	WalletCharger iWalletCharger;
	
	public FragmentAlbumAndSongPurchaser(Fragment aFragment, 
								final Activity aActivity, 
								final onAlbumAndSongPurchaserListener aAlbumAndSongPurchaserListener, 
								final int aRequestCode, 
								final int aWalletBalance,
								final int aTopUpAmount,
								final int aMinAmountPerRequest,
								final int aMaxAmountPerRequest,
								final int aMinBalanceThreshold) {
		super(aActivity, aAlbumAndSongPurchaserListener, aRequestCode, aWalletBalance, aTopUpAmount, aMinAmountPerRequest, aMaxAmountPerRequest, aMinBalanceThreshold);
		iFragment = aFragment;
		// The wallet charger is built once here, with this purchaser passed in as its callback,
		// and every getWalletCharger call returns this same instance.
		iWalletCharger = new FragmentWalletCharger(iFragment,iActivity,this, aWalletBalance, aMinAmountPerRequest, aMaxAmountPerRequest, aMinBalanceThreshold);
	}

	@Override
	protected WalletCharger getWalletCharger() {
		return iWalletCharger;
	}

	@Override
	protected void  launchActivityForResult(final Intent aIntent, final int aRequestCode) {
		iFragment.startActivityForResult(aIntent, aRequestCode);
	}
}
