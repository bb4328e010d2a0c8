/*
 * Carries no arguments; only handlers registered for this exact class receive it.
 */
package com.flipkart.event.library;

import com.flipkart.event.Event;

public class NoActiveDownloadsEvent extends Event {
}
