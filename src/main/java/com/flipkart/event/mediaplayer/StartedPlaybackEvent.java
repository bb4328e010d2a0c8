/*
 * Carries no arguments; its class alone identifies it when the registry dispatches it.
 */
package com.flipkart.event.mediaplayer;

import com.flipkart.event.Event;

public class StartedPlaybackEvent extends Event{

}
