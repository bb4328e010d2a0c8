/*
 * Carries no arguments; the registry matches its handlers by this exact class.
 */
package com.flipkart.event.mediaplayer;

import com.flipkart.event.Event;

public class StopShakeToChangeEvent extends Event {
}
