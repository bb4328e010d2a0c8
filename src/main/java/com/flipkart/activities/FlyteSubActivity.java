package com.flipkart.activities;

import android.content.Intent;

/**
 * Implemented by activities that receive results from sub activities.
 * The onFlyteSubActivityResult method is called to pass on these values.
 */
public interface FlyteSubActivity {

    /**
     * This is called when a sub activity returns.
     */
    void onFlyteSubActivityResult(int launchCode, int resultCode, Intent resultData);
}
