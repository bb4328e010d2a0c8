/*
 * Shows the library as a three-page swipeable pager (songs, albums, artists) with fixed tabs and a
 * banner above it. The banner prompts login, reports a refresh, or offers to download or stop all
 * songs. onCreate grabs the hosting FlyteMainPage and registers event handlers that rebuild the
 * banner or jump to a downloading song. onCreateView builds the pager, tabs and banner views, and
 * sends analytics and sets the sliding menu's touch mode whenever the tab changes. onResume
 * re-evaluates the banner and filter option, and onDestroy unregisters the handlers and saves the
 * pager position back to the parent so the next instance reopens on the same tab.
 */
package com.flipkart.activities.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.external.viewPagerExtension.FixedTabsView;
import com.external.viewPagerExtension.TabsAdapter;
import com.flipkart.activities.FlyteMainPage;
import com.flipkart.activities.LoginActivity;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.components.downloader.DownloadQueue;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.downloader.DisplayCurrentlyDownloadSongEvent;
import com.flipkart.event.library.FilterLibraryEvent;
import com.flipkart.event.library.LibraryUpdatedEvent;
import com.flipkart.event.library.RefreshDownloadStatusEvent;
import com.flipkart.flyte.R;
import com.flipkart.library.OnlineLibraryUpdater;
import com.flipkart.library.adapters.LibraryPagerAdapter;
import com.flipkart.library.adapters.LibraryTabsAdapter;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.LibrarySong;
import com.flipkart.utils.DrawableBackgroudDownloader;
import com.omniture.AppMeasurement;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Assumes its activity is a FlyteMainPage: onCreate casts getActivity() to it, and the banner,
 * pager position and filter are all read from that parent.
 */
public class LibraryMainFragment extends Fragment {
    public static final int                  ARTIST_SONGS           = 1;
    public static final int                  ALBUM_SONGS            = 0x02;
    /**
     * The page name and type pairs are the analytics page parameters sent for tab index 0 (songs),
     * 1 (albums) and 2 (artists).
     */
    public static String                     iSongsTabPageName      = "Library:Track";
    public static String                     iSongsTabPageType      = "Library";
    public static String                     iAlbumsTabPageName     = "Library:Albums";
    public static String                     iAlbumsTabPageType     = "Library";
    public static String                     iArtistsTabPageName    = "Library:Artists";
    public static String                     iArtistsTabPageType    = "Library";
    public static String                     iActionPlayRowClick    = "Play";
    public static String                     iActionPlayFromMenu    = "PlayMenu";
    public static String                     iActionAddToQueue      = "Enqueue";

    private static String                    TAG                    = LibraryMainFragment.class.getSimpleName();
    private ViewPager                        mPager;
    private PagerAdapter                     mPagerAdapter;
    private final int                        NO_OF_TABS             = 3;
    private LinearLayout                     llLibraryBanner;
    private TextView                         tvLibraryBannerMessage;
    /**
     * Index of the tab last shown, used by onResume to resend that tab's page analytics; -1 until
     * initViewPager runs, and while it stays -1 onResume sends nothing.
     */
    private int                              iLastSelectedIndex     = -1;

    private FixedTabsView                    mFixedTabs;
    private TabsAdapter                      mFixedTabsAdapter;

    private EventHandler                     iDisplayDownloadingSongEventHandler;
    private EventHandler                     onlineLibraryUpdatedEvent;
    private EventHandler                     filterChangedEvent;
    private FlyteMainPage                    parent;
    private Context                          context                = null;

    /**
     * This will be used to show appropriate messages on banner
     */
    private void displayAppropriateBanner() {
        // The banner is hidden first, so any case below that shows nothing leaves it hidden with
        // no click action. The checks run in priority order: logged out, then refreshing, then the
        // filter. For example, logged in, not refreshing, with the not-downloaded filter and three
        // pending songs, the download-all banner shows; with zero pending songs it stays hidden.
        hideBannerMessage();
        if (appSettings.instance.isLoggedIn() == false) {
            showBannerMessage("Click here to login and see your entire library", getLoginAction());
        } else if (OnlineLibraryUpdater.instance.isLibraryUpdating()) {
            // A null action means no click handler is attached while the refresh message shows.
            showBannerMessage("Refreshing Library ...", null);
        } else {
            if (parent.getCurrentLibraryFilter() == StorageManager.Filter.FILTER_SHOW_NOT_DOWNLOADED) {
                List<PendingDownloadSong> songs = getNotDownloadedPendingDownloadSongs(StorageManager.Filter.FILTER_SHOW_NOT_DOWNLOADED);
                if (songs.size() > 0) {
                    showBannerMessage(Messages.getMessageFor(Messages.Types.DOWNLOAD_ALL_PURCHASED_SONGS), onDownloadAllSongsAction());
                }
            } else if (parent.getCurrentLibraryFilter() == StorageManager.Filter.FILTER_SHOW_DOWNLOADING_SONGS) {
                List<LibrarySong> songs = getLibrarySongs(StorageManager.Filter.FILTER_SHOW_DOWNLOADING_SONGS);
                if (songs.size() > 0) {
                    showBannerMessage(Messages.getMessageFor(Messages.Types.STOP_ALL_DOWNLOADS), onStopAllDwonloadingSongsAction());
                }
            }
        }
    }

    /**
     * It returns library songs on the basis of the filter used
     * 
     * @param filter
     * @return library songs with the given filter
     */
    private List<LibrarySong> getLibrarySongs(StorageManager.Filter filter) {
        // Starts from an empty list so callers can call size() even when the storage lookup
        // throws; on any exception that empty list is returned.
        List<LibrarySong> songs = new ArrayList<LibrarySong>();
        try {
            songs = StorageManager.getLibrarySongs(context, filter);
        } catch (Exception e) {
        	
        }

        return songs;
    }

    /**
     * Login Action to be taken when clicked on the login banner
     * 
     * @return login action
     */
    private View.OnClickListener getLoginAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the shared FlyteMainPage instance as the intent's context rather than this
                // fragment's own activity field.
                Intent intent = new Intent(FlyteMainPage.instance, LoginActivity.class);
                startActivity(intent);
            }
        };
    }

    /**
     * It returns the not yet downloaded pending songs for the current bitrate; the filter is not used
     * 
     * @param filter
     * @return pending download songs
     */
    private List<PendingDownloadSong> getNotDownloadedPendingDownloadSongs(StorageManager.Filter filter) {
        // Starts empty for the same reason as getLibrarySongs: any storage exception yields an
        // empty list, which the banner logic reads as nothing to download.
        List<PendingDownloadSong> songs = new ArrayList<PendingDownloadSong>();
        try {
            songs = StorageManager.getNotDownloadedPendingSongs(context, appSettings.instance.getBitrate());
        } catch (Exception e) {

        }

        return songs;
    }

    /**
     * This will be used to hide banner message from library
     */
    private void hideBannerMessage() {
        // Clearing the listener as well as hiding the view stops a stale download or stop action
        // from staying attached to the banner.
        llLibraryBanner.setOnClickListener(null);
        llLibraryBanner.setVisibility(View.GONE);
    }

    private void initViewPager(RelativeLayout layout) {
        mPager = (ViewPager) layout.findViewById(R.id.pager);
        // The adapter is told the fixed tab count, and the pager is restored to the position the
        // parent saved in onDestroy.
        mPagerAdapter = new LibraryPagerAdapter(getChildFragmentManager(), NO_OF_TABS);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(parent.getCurrentPagerPosition());
        iLastSelectedIndex = parent.getCurrentPagerPosition();
        mPager.setPageMargin(1);
        // With three pages, an offscreen limit of 2 keeps every page alive whichever tab is
        // current, so switching tabs does not rebuild them.
        mPager.setOffscreenPageLimit(2);
    }

    public static LibraryMainFragment newInstance() {
        // No arguments bundle is set; all state comes from the parent activity in onCreate.
        LibraryMainFragment libraryMainFragment = new LibraryMainFragment();

        return libraryMainFragment;
    }

    /**
     * Click action to be performed upon clicking download all songs
     * 
     * @return View.OnClickListener that will be used to download songs
     */
    private View.OnClickListener onDownloadAllSongsAction() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                try {

                    // The pending list is fetched again at click time rather than reused from when
                    // the banner was shown. The enqueueing runs off the UI thread, then fires
                    // RefreshDownloadStatusEvent so listeners update their download status once
                    // the songs are queued.
                    Thread thread = new Thread(new Runnable() {

                        public void run() {
                            List<PendingDownloadSong> songs = getNotDownloadedPendingDownloadSongs(StorageManager.Filter.FILTER_SHOW_NOT_DOWNLOADED);

                            DownloadQueue.instance.addToDownload(songs, context);
                            EventRegistry.instance.fire(new RefreshDownloadStatusEvent());// to
                                                                                          // refresh
                                                                                          // download
                                                                                          // status
                        }

                    });
                    thread.start();

                    // These steps run on the UI thread right after start(), so the toast and
                    // hiding the banner happen without waiting for the background thread to
                    // finish.
                    ErrorReporter.leaveBreadcrumb(TAG, "Downloading all songs");
                    Toast.makeText(context, Messages.getMessageFor(Messages.Types.SONGS_ADDED_IN_DOWNLOADING_QUEUE), Toast.LENGTH_LONG)
                            .show();
                    hideBannerMessage();
                } catch (Exception e) {
                    ErrorReporter.logError(e);
                }
            }

        };
    }

    /**
     * Click action to be performed upon clicking stop all downloading songs
     * 
     * @return View.OnClickListener
     */
    private View.OnClickListener onStopAllDwonloadingSongsAction() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Pausing every download runs on a background thread and then fires the
                    // refresh event, the same pattern as the download-all action.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            DownloadQueue.instance.pauseAll(context);
                            EventRegistry.instance.fire(new RefreshDownloadStatusEvent());// to refresh
                                                                                         // download
                                                                                         // status
                        }
                    });
                    thread.start();

                    ErrorReporter.leaveBreadcrumb(TAG, "Stopping all downloading songs");
                    Toast.makeText(context, Messages.getMessageFor(Messages.Types.SONGS_REMOVED_FROM_DOWNLOADING_QUEUE), Toast.LENGTH_LONG)
                            .show();
                    hideBannerMessage();
                } catch (Exception e) {
                    ErrorReporter.logError(e);
                }
            }
        };
    }
    
    private void sendAnalytics(String page, String pagetype) {

    	try {
    		// Builds a page-view request with an AppMeasurement tracker on the application and
    		// sends it. Any exception, including a null activity, is swallowed, so analytics
    		// cannot break tab switching or resume.
    		AnalyticsRequest analyticsReq = new AnalyticsRequest();
    		analyticsReq.tracker = new AppMeasurement(getActivity().getApplication());
    		analyticsReq.setPageParams(page, pagetype);
    		analyticsReq.setTrackPageView();
    		FlyteAnalytics.sendTrackingData(analyticsReq);
    	}catch(Exception e) {
    		
    	}
    }

    /**
     * Sends the tab's page analytics and sets the sliding menu's above touch mode for the selected tab
     * 
     * @param index
     */
    private void setSlidingTouch(int index) {
        // Each tab index sends its own page analytics and gives the sliding menu a different above
        // touch mode; the albums tab uses TOUCHMODE_NONE. An index outside 0 to 2 does nothing.
        if (index == 0) {
        	 
        	 sendAnalytics(iSongsTabPageName, iSongsTabPageType);
             parent.getSlidingMenu().setTouchModeAbove(3);
        } else if (index == 1) {
      	 
        	 sendAnalytics(iAlbumsTabPageName, iAlbumsTabPageType);
             parent.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        } else if (index == 2) {
        
        	 sendAnalytics(iArtistsTabPageName, iArtistsTabPageType);
             parent.getSlidingMenu().setTouchModeAbove(4);
        }
    }

    /**
     * It displays the Banner message with click action for the banner if required
     * 
     * @param message
     * @param clickAction
     */
    private void showBannerMessage(String message, View.OnClickListener clickAction) {
        // A null clickAction is passed straight through, so no action runs when that banner is
        // clicked.
        tvLibraryBannerMessage.setText(message);
        llLibraryBanner.setOnClickListener(clickAction);
        llLibraryBanner.setVisibility(View.VISIBLE);
    }

    /**
     * Launch current downloading song on the push notification click upon song downloading
     */
    private void showCurrentlyDownloadingSong() {
        // Switches to page 0 (the songs tab) with animation, scrolls it to the song whose
        // identifier the notification left on FlyteMainPage, then clears that identifier so
        // onResume does not jump to the same song again.
        mPager.setCurrentItem(0, true);
        ((LibraryPagerAdapter) mPagerAdapter).scrollItemToSong(mPager, 0,
                FlyteMainPage.instance.getFsnFromDownloadingNotification());
        FlyteMainPage.instance.setFsnFromDownloadingNotification(null);
    }

    /**
     * Exposes the pager adapter. It is null until onCreateView has run initViewPager.
     */
    public PagerAdapter getAdapter() {
        return mPagerAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parent = (FlyteMainPage) getActivity();
        context = getActivity();

        // Jumps to the downloading song for any non-null event; a null event is reported as not
        // handled by returning false.
        iDisplayDownloadingSongEventHandler = new EventHandler() {

            @Override
            public boolean execute(Event evt) {
                if (evt != null) {
                    showCurrentlyDownloadingSong();
                    return true;
                }
                return false;
            }

        };
        onlineLibraryUpdatedEvent = new EventHandler() {

            @Override
            public boolean execute(Event evt) {
                // Rebuilds the banner only when logged in, posting the work to the UI thread
                // because the banner views may only be changed there. It reports the event as
                // handled either way.
                if (appSettings.instance.isLoggedIn()) {
                    parent.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            displayAppropriateBanner();
                        }
                    });
                }
                return true;
            }

        };
        filterChangedEvent = new EventHandler() {

            @Override
            public boolean execute(Event evt) {
                // Unlike the library-updated handler, this rebuilds the banner directly on
                // whatever thread fires the filter event.
                displayAppropriateBanner();
                return true;
            }

        };
        // All three handlers use priority 1.0d, and onDestroy unregisters each one with the same
        // class, handler and priority.
        EventRegistry.instance.register(LibraryUpdatedEvent.class, onlineLibraryUpdatedEvent, 1.0d);
        EventRegistry.instance.register(FilterLibraryEvent.class, filterChangedEvent, 1.0d);
        EventRegistry.instance.register(DisplayCurrentlyDownloadSongEvent.class, iDisplayDownloadingSongEventHandler, 1.0d);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The banner and tab fields are looked up only after initViewPager, but they are read only
        // later, when the banner is displayed or a tab changes.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.library_main_page, null);
        initViewPager(layout);
        llLibraryBanner = (LinearLayout) layout.findViewById(R.id.ll_library_banner);
        tvLibraryBannerMessage = (TextView) layout.findViewById(R.id.tv_library_message_banner);
        mFixedTabs = (FixedTabsView) layout.findViewById(R.id.fixed_tabs);
        mFixedTabsAdapter = new LibraryTabsAdapter(getActivity());
        mFixedTabs.setAdapter(mFixedTabsAdapter);
        mFixedTabs.setViewPager(mPager);
        
        // Applies the touch mode and analytics for the restored tab immediately, since the
        // page-change listener only fires on later selections.
        setSlidingTouch(mPager.getCurrentItem());
        
        mFixedTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Recording the index here lets onResume resend the right tab's analytics after
                // the fragment comes back.
                iLastSelectedIndex = position;
                setSlidingTouch(position);
            }
        });
        FlyteMainPage.instance.getSlidingMenu().setOnCloseListener(new SlidingMenu.OnCloseListener() {

            public void onClose() {
                // Closing the sliding menu re-applies the current tab's touch mode and resends
                // that tab's page analytics.
                setSlidingTouch(mPager.getCurrentItem());
            }
        });
        return layout;
    }

    @Override
    public void onDestroy() {
        EventRegistry.instance.unregister(DisplayCurrentlyDownloadSongEvent.class, iDisplayDownloadingSongEventHandler, 1.0d);
        EventRegistry.instance.unregister(LibraryUpdatedEvent.class, onlineLibraryUpdatedEvent, 1.0d);
        EventRegistry.instance.unregister(FilterLibraryEvent.class, filterChangedEvent, 1.0d);
        // Saving the current page lets initViewPager in the next instance reopen on the same tab.
        parent.setCurrentPagerPosition(mPager.getCurrentItem());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Resets the shared image downloader when this view goes away, and drops the close
        // listener that refers to this view's pager.
        DrawableBackgroudDownloader.instance.reset();
        FlyteMainPage.instance.getSlidingMenu().setOnCloseListener(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The header is set before super.onResume(). The filter option is hidden only when the
        // parent's filter is FILTER_SHOW_ALL.
        FlyteMainPage.instance.setHeader(2);
        super.onResume();
        if (parent.getCurrentLibraryFilter() == StorageManager.Filter.FILTER_SHOW_ALL) {
            parent.showFilterOption(false);
        } else {
            parent.showFilterOption(true);
        }

        // Recomputed on every resume, since login state, refresh state or the filter may have
        // changed while the fragment was not visible.
        displayAppropriateBanner();
        
        if(iLastSelectedIndex == 0) {
        	sendAnalytics(iSongsTabPageName, iSongsTabPageType);
        } else if(iLastSelectedIndex == 1 ) {
        	sendAnalytics(iAlbumsTabPageName, iAlbumsTabPageType);
        } else if(iLastSelectedIndex == 2 ) {
        	sendAnalytics(iArtistsTabPageName, iArtistsTabPageType);
        }
        
        // A download notification may have set a song identifier while the fragment was paused; it
        // is handled here and then cleared by showCurrentlyDownloadingSong.
        if (FlyteMainPage.instance.getFsnFromDownloadingNotification() != null) {
            showCurrentlyDownloadingSong();
        }
    }
}
