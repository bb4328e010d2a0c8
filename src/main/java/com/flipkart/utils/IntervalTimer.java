package com.flipkart.utils;

import com.flipkart.listeners.IntervalTimerObserver;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Can be used to get periodic events
 */
public class IntervalTimer {

    private IntervalTimerObserver iObserver;
    private java.util.Timer iTimer;

    public IntervalTimer(IntervalTimerObserver aObserver) {
        iObserver = aObserver;
    }

    /**
     * Starts the interval timer. Generates EEventTimerExpired events to the observer
     *
     * @param aPeriod The period of the timer in seconds.
     * @param aDelay  The delay before the first expiry in seconds.
     */
    public void start(final int aPeriod, final int aDelay) {
        // Calling start again while running throws; after stop(), start may be called again.
        if (iTimer == null) {
            iTimer = new java.util.Timer();
            // Seconds become milliseconds in int arithmetic. The observer is called on the Timer's
            // own background thread, not the caller's.
            iTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (iObserver != null) {
                        iObserver.offerTimerEvent(IntervalTimerObserver.TIntervalTimerEvent.EEventTimerExpired,
                                "");
                    }
                }
            }, aDelay * 1000, (aPeriod * 1000));
        } else {
            throw new IllegalStateException("Start was called when the timer was already running");
        }

    }

    /**
     * Stops the interval timer.
     */
    public void stop() {
        // Only valid after start(): with no running timer, iTimer is null here.
        iTimer.cancel();
        iTimer.purge();
        iTimer = null;
    }

}
