/*
 * Polls the device's connectivity every five seconds on whatever thread runs it, treating the
 * network as available when a WIFI or MOBILE network is connected. Only when that result differs
 * from the flag held in appSettings does it store the new value and fire a
 * NetworkStatusChangedEvent, and on going online it also resumes interrupted downloads. The loop
 * ends after stop() or any exception.
 */
package com.flipkart.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.flipkart.components.downloader.DownloadQueue;
import com.flipkart.event.EventRegistry;
import com.flipkart.miscellaneous.appSettings;

/**
 * Handles connectivity state changes
 */
public class NetworkMonitor implements Runnable {

    private Context context;

    /**
     * Volatile so a stop() from another thread is seen by the polling thread, which checks it once
     * per pass, so stopping can lag by up to one sleep.
     */
    private volatile boolean running = true;

    public NetworkMonitor(Context context) {

        this.context = context;
    }

    @Override
    public void run()
    {
        while(running)
        {
            try
            {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();

                boolean isWifiConnected = false;
                boolean isMobileConnected = false;
                for (NetworkInfo networkInfo1 : networkInfo)
                {
                    if (networkInfo1.getTypeName().equalsIgnoreCase("WIFI"))
                    {
                        if (networkInfo1.isConnected())
                        {
                            isWifiConnected = true;
                        }
                    }
                    if (networkInfo1.getTypeName().equalsIgnoreCase("MOBILE"))
                    {
                        if (networkInfo1.isConnected())
                        {
                            isMobileConnected = true;
                        }
                    }
                }
                // Only WIFI and MOBILE type names count; any other connected network leaves this
                // false.
                boolean isNetworkAvailable = isWifiConnected || isMobileConnected;
                // Comparing with the stored flag fires the event only on a change, not on every
                // poll.
                if(isNetworkAvailable != appSettings.instance.isNetworkAvailable())
                {
                    appSettings.instance.setNetworkAvailable(isNetworkAvailable);
                    EventRegistry.instance.fire(new NetworkStatusChangedEvent(isNetworkAvailable));

                    // Going offline only updates the flag and fires the event.
                    if(isNetworkAvailable) {
                        DownloadQueue.instance.resumeInterruptedDownloads(context);
                    }
                }

                Thread.sleep(5000);
            }
            catch(Exception e)
            {
                // Any failure, including an interrupt during sleep, ends the loop for good.
                running = false;
            }
        }
    }

    /**
     * Stops the NetworkMonitor
     */
    public void stop()
    {
        running = false;
    }
}
