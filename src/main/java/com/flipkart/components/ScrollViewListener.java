/*
 * Callback receiving an ObservableScrollView's new and previous scroll offsets.
 */
package com.flipkart.components;

public interface ScrollViewListener
{
    public void onScrollChanged(ObservableScrollView aScrollView, int aX, int aY,
        int aOldX, int aOldY);
}
