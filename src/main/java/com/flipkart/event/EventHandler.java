/*
 * Callback that EventRegistry invokes when firing; the registry ignores the boolean it returns.
 */
package com.flipkart.event;

public interface EventHandler {
    boolean execute(Event event);
}
