/*
 * Wraps one arbitrary object for an event to carry, such as a download job id.
 */
package com.flipkart.event;

public class EventContext {
    Object data;

    public EventContext(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
