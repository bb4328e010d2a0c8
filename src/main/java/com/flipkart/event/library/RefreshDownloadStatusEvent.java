/*
 * Carries no arguments; handlers registered for this exact class alone receive it.
 */
package com.flipkart.event.library;

import com.flipkart.event.Event;

public class RefreshDownloadStatusEvent extends Event {
}
