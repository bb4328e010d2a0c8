/*
 * Carries no arguments; only handlers registered for exactly this class receive it.
 */
package com.flipkart.event.downloader;

import com.flipkart.event.Event;

public class AddDownloadJobEvent extends Event {
}
