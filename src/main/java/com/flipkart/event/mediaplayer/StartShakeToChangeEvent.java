/*
 * Carries no arguments; the registry dispatches it only to handlers of this class.
 */
package com.flipkart.event.mediaplayer;

import com.flipkart.event.Event;

public class StartShakeToChangeEvent extends Event {
}
