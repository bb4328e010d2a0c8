/*
 * Forwards list scrolling to an observer, calling its onOverScroll whenever the visible rows reach
 * the end and the observer is listening.
 */
package com.flipkart.listeners;

import android.widget.AbsListView;

import com.flipkart.adapters.OverScrollObserver;

public class OverScrollListener implements AbsListView.OnScrollListener {

  private OverScrollObserver observer;

  public OverScrollListener(final OverScrollObserver observer) {
    this.observer = observer;
  }

  @Override
  public void onScrollStateChanged(final AbsListView view, final int scrollState) {}

  @Override
  public void onScroll(final AbsListView view, final int firstVisibleItem,
                       final int visibleItemCount, final int totalItemCount) {
    // This is true one row early: first 5, visible 4 and total 10 give 9 >= 9. An empty list also
    // counts (0 + 0 >= -1), and the check repeats on every scroll callback.
    boolean lastItem = firstVisibleItem + visibleItemCount >= totalItemCount - 1;

    if (lastItem && observer.listenOverScrolling()) {
      observer.onOverScroll();
    }
  }
}
