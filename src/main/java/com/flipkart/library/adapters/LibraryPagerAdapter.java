/*
 * Supplies the library's tab pages to a view pager: position 0 is songs, 1 is albums and 2 is
 * artists. Any other position is logged and yields null. getCount returns the length given to the
 * constructor.
 */
package com.flipkart.library.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.flipkart.commonlib.Logger;
import com.flipkart.library.AlbumListFragment;
import com.flipkart.library.ArtistListFragment;
import com.flipkart.library.LibraryFragment;
import com.flipkart.library.SongListStickyHeadFragment;

public class LibraryPagerAdapter extends FragmentStatePagerAdapter {

    private final int SONGS = 0;
    private final int ALBUMS = 1;
    private final int ARTISTS = 2;


    private int mLength = 0;

    public LibraryPagerAdapter(FragmentManager fm, int length) {
        super(fm);
        mLength = length;
    }

    @Override
    public int getCount() {
        return mLength;
    }

    @Override
    public Fragment getItem(int i) {
        LibraryFragment f = null;
        switch (i) {
            case SONGS:
                f = SongListStickyHeadFragment.newInstance();
                break;
            case ALBUMS:
                f = AlbumListFragment.newInstance();
                break;
            case ARTISTS:
                f = ArtistListFragment.newInstance();
                break;
            default:
                Logger.error(LibraryPagerAdapter.class.getSimpleName() + ":",
                        "Unidentified Position " + i + " Requested in getItem");
                break;
        }
        return f;
    }

    /**
     * Only the songs page (index 0) supports scrolling to a song. instantiateItem returns the page
     * fragment, which is cast to the songs fragment and asked to scroll to the given song.
     */
    public void scrollItemToSong(ViewGroup container, int viewId, String song) {

        if (viewId == 0) {
            Fragment fragment = (Fragment) instantiateItem(container, viewId);
            ((SongListStickyHeadFragment) fragment).scrollItemToSong(song);
        }
    }
}
