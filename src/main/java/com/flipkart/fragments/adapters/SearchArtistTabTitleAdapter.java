/*
 * Builds the tab buttons for the two-page artist pager. Each call inflates a new button from the
 * fixed tab layout and gives its underline the header colour whether selected or not. It then sets
 * the icon and title for songs at position 0 or albums at position 1.
 */
package com.flipkart.fragments.adapters;

import android.app.Activity;
import android.view.View;

import com.external.viewPagerExtension.TabsAdapter;
import com.external.viewPagerExtension.ViewPagerTabButton;
import com.flipkart.flyte.R;

public class SearchArtistTabTitleAdapter implements TabsAdapter {

  public static String SONG_TAB_TITLE = "SONGS";
  public static String ALBUM_TAB_TITLE = "ALBUMS";


  private Activity iActivity;
  public SearchArtistTabTitleAdapter(Activity activity) {
    iActivity = activity;
  }

  @Override
  public View getView(int position) {
    ViewPagerTabButton iButton = (ViewPagerTabButton) iActivity.getLayoutInflater().inflate(R.layout.tab_fixed, null);
    iButton.setLineColorSelected(iActivity.getResources().getColor(R.color.header));
    iButton.setLineColor(iActivity.getResources().getColor(R.color.header));

    // Positions follow the page order of SearchArtistTabPageAdapter, and any other position
    // returns a button with no icon or text.
    switch (position) {
    case 0 : {
      iButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tabbar_songs_selected, 0, 0, 0);
      iButton.setText(SONG_TAB_TITLE);
      break;
    }
    case 1 : {
      iButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tabbar_album_selected, 0, 0, 0);
      iButton.setText(ALBUM_TAB_TITLE);
      break;
    }
    }
    return iButton;
  }

}
