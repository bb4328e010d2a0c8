/*
 * Builds the tab buttons for the library screen's three tabs. Each call to getView inflates a
 * fresh tab view and gives it the header color for both its selected and unselected underline. It
 * then picks the view's left icon and caption from the position.
 */
package com.flipkart.library.adapters;

import android.app.Activity;
import android.view.View;

import com.external.viewPagerExtension.TabsAdapter;
import com.external.viewPagerExtension.ViewPagerTabButton;
import com.flipkart.flyte.R;

public class LibraryTabsAdapter implements TabsAdapter {

    /**
     * Tab positions; the switch in getView and the mTitles index both rely on these being 0, 1 and
     * 2.
     */
    public static final int SONG = 0;
    public static final int ALBUM = 1;
    public static final int ARTIST = 2;

    private Activity mContext;

    private String[] mTitles = {
        "SONGS",
        "ALBUMS",
        "ARTISTS"
    };

    public LibraryTabsAdapter(Activity context) {
        mContext = context;
    }

    public View getView(int position) {
        ViewPagerTabButton cv = (ViewPagerTabButton) mContext.getLayoutInflater().inflate(R.layout.tab_fixed, null);
        cv.setLineColorSelected(mContext.getResources().getColor(R.color.header));
        cv.setLineColor(mContext.getResources().getColor(R.color.header));
        switch (position) {
            case SONG:
                cv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tabbar_songs_selected, 0, 0, 0);
                break;
            case ALBUM:
                cv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tabbar_album_selected, 0, 0, 0);
                break;
            case ARTIST:
                cv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tabbar_artist_selected, 0, 0, 0);
                break;
        }
        // A position of 3 or more gets no icon from the switch and, through this check, no caption
        // either.
        if(position < mTitles.length){
            cv.setText(mTitles[position]);
        }

        return cv;
    }
}
