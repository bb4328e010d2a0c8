package com.flipkart.activities;

import android.app.ListActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public abstract class FlyteListActivity<T> extends ListActivity{

    /**
     * In milliseconds: 3,600,000 = 60 × 60 × 1000, one hour.
     */
    protected long cacheTimeout = 3600000; //1hr
    protected List<T> cache;
    protected LinearLayout loadingView;
    protected LinearLayout errorMsg;
    protected TextView error;
    private Thread cacheTimeoutThread;

    /**
     * Null-safe; empties the list but keeps it, unlike the timeout.
     */
    protected void clearCache() {
        if(cache != null) {
            cache.clear();
        }
    }

    protected void resetCacheTimeout() {
        //keeping the cache for cacheTimeout (1 hour by default), after that it's dropped
        cacheTimeoutThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(cacheTimeout);
                } catch (InterruptedException e) {
                    // Interruption ends the wait and keeps the cache.
                    return;
                }

                //clear the cache
                cache = null;
            }
        });
        cacheTimeoutThread.start();
    }

    /**
     * Ends the cache timeout's wait, so its thread no longer holds the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if(cacheTimeoutThread != null) {
            cacheTimeoutThread.interrupt();
        }
        super.onDestroy();
    }

}
