/*
 * Supplies the scroll listener for an album list to attach.
 */
package com.flipkart.fragments.providers;

import android.widget.AbsListView;

public interface AlbumScrollListenerProvider {
  public AbsListView.OnScrollListener getAlbumScrollListener ();
}
