package com.flipkart.utils;

import com.flipkart.event.Event;

/**
 * Generated when there is a change in connectivity state.
 */
public class NetworkStatusChangedEvent extends Event {

    /**
     * The new state: true when a WIFI or MOBILE network is connected.
     */
    public boolean isNetworkAvailable;

    public NetworkStatusChangedEvent(boolean isNetworkAvailable)
    {
        this.isNetworkAvailable = isNetworkAvailable;
    }

}
