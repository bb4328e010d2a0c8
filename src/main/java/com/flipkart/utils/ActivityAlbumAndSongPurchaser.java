/*
 * Runs the album and song purchase flow from an Activity. It builds an ActivityWalletCharger with
 * the same prices and quantities and passes itself to it, and it starts sub-activities through the
 * Activity so their results come back there.
 */
package com.flipkart.utils;

import android.app.Activity;
import android.content.Intent;

import com.flipkart.components.ActivityWalletCharger;
import com.flipkart.components.WalletCharger;
import com.flipkart.listeners.onAlbumAndSongPurchaserListener;

public class ActivityAlbumAndSongPurchaser extends AlbumAndSongPurchaser {
	WalletCharger iWalletCharger;
	
	public ActivityAlbumAndSongPurchaser(Activity aActivity, onAlbumAndSongPurchaserListener aOnAlbumAndSongPurchaserListener, int aAlbumPid, int aSongPid, int aSongUnitPrice, int aAlbumUnitPrice, int aSongQuantity, int aAlbumQuantity) {
		super(aActivity, aOnAlbumAndSongPurchaserListener, aAlbumPid, aSongPid, aSongUnitPrice, aAlbumUnitPrice, aSongQuantity, aAlbumQuantity);
		// Only prices and quantities reach the charger; the pids stay in the parent. The charger
		// is built after super(...), so iActivity is read only after the parent constructor has
		// run.
		iWalletCharger = new ActivityWalletCharger(iActivity, this, aSongUnitPrice, aAlbumUnitPrice, aSongQuantity, aAlbumQuantity);
	}

	@Override
	protected WalletCharger getWalletCharger() {
		return iWalletCharger;
	}

	@Override
	protected void launchActivityForResult(Intent aIntent, int aRequestCode) {
		// The result for aRequestCode is delivered to this Activity's onActivityResult, not to
		// this object.
		iActivity.startActivityForResult(aIntent, aRequestCode);
	}
}
