/*
 * Contract for objects that gate and receive overscroll notifications.
 */
package com.flipkart.adapters;

public interface OverScrollObserver {
    public boolean listenOverScrolling();
    public void onOverScroll();
}
