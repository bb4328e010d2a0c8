/*
 * Carries no arguments; only handlers registered for exactly this class receive it.
 */
package com.flipkart.event.mediaplayer;

import com.flipkart.event.Event;

public class StopPlaybackEvent extends Event{

}
