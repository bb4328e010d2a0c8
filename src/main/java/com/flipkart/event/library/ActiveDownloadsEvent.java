/*
 * Carries no arguments; handlers are matched only by this exact class.
 */
package com.flipkart.event.library;

import com.flipkart.event.Event;

public class ActiveDownloadsEvent extends Event {
}
