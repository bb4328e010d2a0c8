/*
 * Builds the tab buttons for the three-page search pager. Each getView call inflates a new button
 * from the fixed tab layout and sets its underline to the header colour in both states. It then
 * picks the icon and title by position using SONG, ALBUM and ARTIST, which line up with the 0, 1
 * and 2 page positions of SearchPagerAdapter.
 */
package com.flipkart.fragments.adapters;

import android.app.Activity;
import android.view.View;

import com.external.viewPagerExtension.TabsAdapter;
import com.external.viewPagerExtension.ViewPagerTabButton;
import com.flipkart.flyte.R;

public class SearchPagerTabsAdapter implements TabsAdapter{
  
  public static final int SONG = 0;
  public static final int ALBUM = 1;
  public static final int ARTIST = 2;
  
  /**
   * The titles are public and not final, so a change to one alters the text of every button built
   * afterwards.
   */
  public static String SONG_TAB_TITLE = "SONGS";
  public static String ALBUM_TAB_TITLE = "ALBUMS";
  public static String ARTIST_TAB_TITLE = "ARTISTS";
  
  private Activity mActivity;
  
  public SearchPagerTabsAdapter(Activity activity){
    mActivity = activity;
  }
  
  @Override
  public View getView(int position) {
    ViewPagerTabButton iButton = (ViewPagerTabButton) mActivity.getLayoutInflater().inflate(R.layout.tab_fixed, null);
    iButton.setLineColorSelected(mActivity.getResources().getColor(R.color.header));
    iButton.setLineColor(mActivity.getResources().getColor(R.color.header));
    
    switch (position) {
      case SONG : {
        iButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tabbar_songs_selected, 0, 0, 0);
        iButton.setText(SONG_TAB_TITLE);
        break;
      }
      case ALBUM : {
        iButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tabbar_album_selected, 0, 0, 0);
        iButton.setText(ALBUM_TAB_TITLE);
        break;
      }
      case ARTIST : {
        iButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tabbar_artist_selected, 0, 0, 0);
        iButton.setText(ARTIST_TAB_TITLE);
        break;
      }
    }
    return iButton;
  }
  
  
  
}
