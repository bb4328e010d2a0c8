/*
 * Passes the job id through an EventContext instead of the argument map.
 */
package com.flipkart.event.downloader;

import com.flipkart.event.Event;
import com.flipkart.event.EventContext;

public class RemoveDownloadJobEvent extends Event {
    public RemoveDownloadJobEvent(String id) {
        context = new EventContext(id);
    }
}
