/*
 * Runs the WalletCharger flow from inside a support Fragment. The activity launch hook is
 * redirected to the fragment, so the launched activity's result comes back to that fragment's
 * onActivityResult rather than the activity's.
 */
package com.flipkart.components;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.flipkart.listeners.onWalletChargerListener;

public class FragmentWalletCharger 
    extends WalletCharger
{
    private Fragment iFragment;
    public FragmentWalletCharger(Fragment aFragment,Activity aActivity, 
        onWalletChargerListener aWalletChargerListener,int aAppCode, 
        int aPlatform, int aPublisher, int aChannel)
    {
        super(aActivity, aWalletChargerListener, aAppCode, aPlatform, 
            aPublisher, aChannel);
        iFragment = aFragment;
    }
    @Override
    protected void launchActivityForResult(Intent aIntent,
        int aRequestCode)
    {
        iFragment.startActivityForResult(aIntent, aRequestCode);
    }

}
