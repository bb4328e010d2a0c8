/*
 * An Event subclass with no fields or behaviour of its own.
 */
package com.flipkart.activities.library;

import com.flipkart.event.Event;

public class LibraryRefreshDoneEvent extends Event {

}
