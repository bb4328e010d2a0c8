/*
 * Callback for clicks on artist rows; ArtistListFragment implements it.
 */
package com.flipkart.library;

import com.flipkart.storage.components.LibraryArtist;

public interface ArtistRowClickListener {
    public void onArtistRowClick(LibraryArtist aArtist);
}
