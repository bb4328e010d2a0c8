/*
 * Supplies an album page with its track list and recommended albums.
 */
package com.flipkart.fragments.providers;

import com.flipkart.components.Album;
import com.flipkart.components.Track;

import java.util.List;

public interface  AlbumPageTrackListProvider {
  public List<Track> getTrackList();
  public List<Album> getRecommendedAlbums();
}
