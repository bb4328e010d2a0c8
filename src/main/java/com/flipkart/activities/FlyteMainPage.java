/*
 * Hosts a sliding side menu and swaps the main content area between home or language list, search,
 * library, player, account and a loading placeholder, chosen by index 0 to 5 through switchScreen.
 * onCreate wires the header buttons, starts the network monitor, sizes the album-art cache,
 * installs the menu fragment, may launch the splash screen, starts the background tasks and
 * registers event handlers, and onDestroy unregisters those handlers with the same classes and
 * priorities. Static fields (instance, pageTitle, dialog, the update handler) are shared with
 * worker runnables, which post WALLETLOADDONE or DOWNLOADERSTOPDONE back to UpdateHandler.
 * currentFlytePosition holds the shown screen: it is -1 on a fresh start until the first switch,
 * and it is saved and restored across recreation.
 */
package com.flipkart.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flipkart.activities.library.LibraryMainFragment;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.FkApiClient;
import com.flipkart.api.jackson.request.FkApiRequestWalletBalance;
import com.flipkart.api.jackson.response.FkApiResponseWallet;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.LandingPageData;
import com.flipkart.components.downloader.DownloadQueue;
import com.flipkart.components.downloader.DownloadServiceManager;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.downloader.DisplayCurrentlyDownloadSongEvent;
import com.flipkart.event.downloader.DownloadStartCompleteEvent;
import com.flipkart.event.library.FilterLibraryEvent;
import com.flipkart.event.mediaplayer.StartedPlaybackEvent;
import com.flipkart.event.mediaplayer.StopPlaybackEvent;
import com.flipkart.event.wallet.WalletUpdatedEvent;
import com.flipkart.flyte.R;
import com.flipkart.fragments.AccountPageFragment;
import com.flipkart.fragments.FilterMenuFragment;
import com.flipkart.fragments.HomePageFragment;
import com.flipkart.fragments.LanguageListFragment;
import com.flipkart.fragments.LoadingFragment;
import com.flipkart.fragments.PlayerPageFragment;
import com.flipkart.fragments.SearchPageFragment;
import com.flipkart.fragments.SlidingMenuFragment;
import com.flipkart.fragments.observers.HomepageObserver;
import com.flipkart.init.AppStartup;
import com.flipkart.library.FsnCacheUpdateService;
import com.flipkart.library.FsnCacheUpdater;
import com.flipkart.library.LibraryDAO;
import com.flipkart.library.OnlineLibraryUpdater;
import com.flipkart.library.elements.LibraryTrack;
import com.flipkart.listeners.FilterObserver;
import com.flipkart.listeners.PlayerObserver;
import com.flipkart.managers.FlytePreferenceManager;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.observers.PlayerServiceManagerObserver;
import com.flipkart.player.PlayerServiceManager;
import com.flipkart.service.PlayerService;
import com.flipkart.storage.StorageManager;
import com.flipkart.utils.FkDialogHelper;
import com.flipkart.utils.FlyteVersionChecker;
import com.flipkart.utils.GlobalStrings;
import com.flipkart.utils.NetworkMonitor;
import com.flipkart.utils.NetworkStatusChangedEvent;
import com.omniture.AppMeasurement;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.List;
import java.util.Locale;

/**
 * The class containing instances of all components of the Primary FlyteMain Page and responsible for
 * handling and transitions between each of them. It is the Main Activity which contains the SlidingMenuFragment
 * which switches the main content based on the selected option.
 */
public class FlyteMainPage extends SlidingFragmentActivity implements FilterObserver, HomepageObserver, PlayerObserver {
    /**
     * Log tag for the Logger calls made here and inside OldDatabaseProcessor.
     */
    protected String TAG = FlyteMainPage.class.getSimpleName();
    
    /**
     * Bundle key for the first-load flag; onSaveInstanceState always stores false under it, so a
     * recreated activity never launches the splash screen again.
     */
    private final static String FIRST_TIME_LOAD = "first_time_load";
    /**
     * Bundle key for currentFlytePosition, restored in onCreate so getDesiredFragment returns the
     * last shown screen after recreation instead of reading the intent.
     */
    private final static String CURRENT_FRAGMENT = "current_fragment";
    /**
     * Tag under which the sliding menu fragment is placed in R.id.menu_frame.
     */
    private final static String MENU_FRAGMENT = "menu_fragment";
    /**
     * Request code for the splash activity; onActivityResult compares against it to decide whether
     * to show the partial-menu hint.
     */
    private static int ERequestCodeShowSplashScreen = 0;

    /**
     * Assigned in setDeviceParameters during onCreate; stopDownloaderRunnable and
     * OldDatabaseProcessor read it because they have no activity reference of their own.
     */
    public static FlyteMainPage instance = null;

    public static PlayerService.TPlayerState state = PlayerService.TPlayerState.EStateStopped;
    /**
     * Static so the static setTitle can reach it; it is assigned in onCreate, so setTitle needs
     * onCreate to have run first.
     */
    private static TextView pageTitle;
    /**
     * Created by startNetworkMonitor; onDestroy stops the monitor and then interrupts this thread.
     */
    private static Thread monitorThread;
    private static NetworkMonitor networkMonitor;
    /**
     * Message.what codes handled by UpdateHandler: this one is posted when stopDownloaderRunnable
     * finishes, WALLETLOADDONE when getWalletBalance finishes.
     */
    protected static final int DOWNLOADERSTOPDONE = 260;
    public static final int WALLETLOADDONE = 259;
    /**
     * Progress dialog opened by clearDownloader and dismissed by UpdateHandler when
     * DOWNLOADERSTOPDONE arrives.
     */
    public static ProgressDialog dialog;
    private static Thread downloaderStopThread;

    /**
     * Intent actions that pick a screen: this one leads to the player page (3), the next to the
     * library (2) with the downloading song shown.
     */
    public static String ACTION_SHOW_PLAYER_PAGE = "show_player_page";
    public static String ACTION_SHOW_DOWNLOADING_SONG = "show_downloading_song";
    /**
     * Intent extra carrying the fsn of the song being downloaded; read by handleIntent and
     * showDownloadingSongEvent.
     */
    public static String KKeyCurrDownloadSongFsn = "current_downloaded_fsn";
    /**
     * Key passed to appSettings.getCachePart to get the divisor of the album-art cache budget.
     */
    public static String LIBRARY_ALBUM_IMAGE_CACHE_ID = "library_album_cache_id";
    /**
     * Static; its window token is used by onOpenedListener to hide the soft keyboard.
     */
    private static ImageView btnSlidingMenu;
    /**
     * fsn taken from a downloading-notification intent, kept here so fragments can read it through
     * the getter.
     */
    private String fsnFromDownloadingNotification;
    /** Handler for the wallet and downloader updates. */
    static UpdateHandler tabhostUpdateHandler = new UpdateHandler();
    /**
     * Filter button in the header; tapping it opens the right-hand secondary menu, which only
     * exists while the library is shown.
     */
    private ImageView btnFilter;
    /**
     * Fragment picked by the latest switchScreen call; reset to null at the start of each call.
     */
    private Fragment fragment;
    /**
     * Either a LanguageListFragment or a HomePageFragment; switchScreen(0), setHeader(0) and
     * onBackPressed compare its class to decide what the home slot shows.
     */
    private Fragment landingPageFragment;
    /**
     * Index of the screen in the main area, 0 home through 5 loading; -1 means no screen has been
     * chosen yet on a fresh start.
     */
    private int currentFlytePosition;
    private boolean isFirstTimeLoading;
    /**
     * Created in onCreate and set to null once its first connection callback has run, which is why
     * the lifecycle methods null-check it.
     */
    private PlayerServiceManager iPlayerServiceMgr;
    /**
     * Background workers started in onCreate; onDestroy stops the first and cancels the second.
     */
    private FsnCacheUpdateService iFsnCacheUpdater;
    private OldDatabaseProcessor iOldDbProcessor;
    /**
     * Handlers are kept in fields so onDestroy can unregister the very instances that onCreate
     * registered.
     */
    private EventHandler iStartedPlaybackEventHandler;
    private EventHandler iStopPlaybackEventHandler;
    private EventHandler iDownloadStartCompleteEventHandler;
    private EventHandler filterLibraryEvent;
    private EventHandler iNetworkStatusChangedEventHandler;
    private LinearLayout llPageTitle;
    private ImageView iHdrSearchView;

    // Caching variables
    /**
     * A "cache" variable for saving the LandingPageData.
     */
    private LandingPageData homepageCache;
    
    /**
     * Menu fragment whose selectOption drives screen changes; callers null-check it because it is
     * only created in onCreate.
     */
    private SlidingMenuFragment slidingMenuFragment;
    /** Filters related to Library. */
    private StorageManager.Filter currentLibraryFilter;

    /**
     * Cache of the album artwork used by the library.
     */
    private LruCache<String, Bitmap> imageCache;
    /**
     * Set by languageUpdated and read through isUpdated; cleared in onCreate when a language is
     * saved and by closeLanguageOptions(true).
     */
    private boolean isLanguageUpdated;

    /**
     * Page index stored for fragments through setCurrentPage and getCurrentPage; this class only
     * keeps it.
     */
    private int currentPage;
    // Pager currentPosition
    private int libraryArtistPosition;
    /**
     * Library list and pager positions are kept on the activity so they survive switchScreen
     * replacing the library fragment with a new instance.
     */
    private int libraryAlbumPosition;
    private int libraryCurrentPosition;

    /**
     * Opens the language list when the header title is clicked.
     */
    private final View.OnClickListener languageSelectListner = new View.OnClickListener() {

        // Header title tap: choosing a LanguageListFragment first makes switchScreen(0) show the
        // language list, since case 0 keeps the landing fragment's class.
        @Override
        public void onClick(View v) {
            landingPageFragment = LanguageListFragment.newInstance();
            switchScreen(0);
        }
    };

    /**
     * Attaches the event handlers if any to the UI items.
     */
    private void attachListeners() {

    }

    /**
     * Clears the downloader.
     */
    public static void clearDownloader(Context context) {
        // Shows a blocking progress dialog, then pauses and drains the download queue on a worker
        // thread; UpdateHandler dismisses the dialog when DOWNLOADERSTOPDONE arrives.
        dialog = FkDialogHelper.showProgressDialog(context, "", "Please wait...", true);
        downloaderStopThread = new Thread(stopDownloaderRunnable);
        downloaderStopThread.start();
    }

    /**
     * Customize slide menu.
     */
    private void customizeSlidingMenu() {
        // Sets shadow, offset and fade for the menu; full-screen touch mode lets a swipe anywhere
        // on the page open it, and onOpenedListener runs each time it opens.
        SlidingMenu slidingMenu = getSlidingMenu();
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setOnOpenedListener(onOpenedListener);
    }

    /**
     * Displays an error box.
     * 
     * @param _context
     *            the Application Context.
     * @param _title
     *            The title of the Box
     * @param _content
     *            The content to be filled in the Box
     */
    public static void errorBox(Context _context, String _title, String _content) {

        // Alert with one OK button whose handler does nothing, so pressing it only closes the
        // dialog; being cancelable, back closes it too.
        FkDialogHelper.showDialog(new AlertDialog.Builder(_context).setMessage(_content).setIcon(android.R.drawable.ic_dialog_alert).setTitle(_title)
                .setCancelable(true).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create());

    }

    /**
     * Gets the wallet balance.
     * 
     * @return the wallet balance
     */
    public static CharSequence getWalletBalance() {
        // Returns the text "0"; updateWallet runs the Runnable field of the same name, not this
        // method.
        return "0";
    }
    
    private void goToLibrary() {

        // Index 2 is the library; going through the menu fragment lets it run its own selection
        // logic instead of calling switchScreen directly.
        if (slidingMenuFragment != null) {
            slidingMenuFragment.selectOption(2);

        }
    }
    
    private void initializeCache() {
        // Budget is the app memory class in megabytes turned into bytes and split by the part
        // count; e.g. a 64 MB class with 8 parts gives 67108864 / 8 = 8388608 bytes. The part
        // count must be positive, or the division fails.
        int numCacheParts = appSettings.instance.getCachePart(LIBRARY_ALBUM_IMAGE_CACHE_ID);
        final int cacheSize = (((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024)
                / numCacheParts;

        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are weighed in bytes so the LRU limit matches the byte budget; e.g. a
                // 200×200 bitmap with 4 bytes per pixel has 800 row bytes and counts as 160000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }
    
    /**
     * Initializes the currentResolution of the device from the display width.
     */
    @SuppressWarnings("deprecation")
    private void setDeviceParameters() {
        // Check device display current_resolution
        int iScreenWidth = getWindowManager().getDefaultDisplay().getWidth();

        // Width in pixels is bucketed 1–240 LOW, 241–320 MID, 321–480 HIGH, above that XHIGH; e.g.
        // 400 gives HIGH. A width of 0 or less fails the first test and lands in MID because it is
        // at most 320.
        if (iScreenWidth > 0 && iScreenWidth <= 240)
            appSettings.instance.setResolution(appSettings.deviceResolution.LOW);
        else if (iScreenWidth <= 320)
            appSettings.instance.setResolution(appSettings.deviceResolution.MID);
        else if (iScreenWidth <= 480)
            appSettings.instance.setResolution(appSettings.deviceResolution.HIGH);
        else
            appSettings.instance.setResolution(appSettings.deviceResolution.XHIGH);

        // Publishes this activity as the static instance; onCreate calls this before starting
        // OldDatabaseProcessor, which passes instance to LibraryDAO.
        instance = this;
    }

    /**
     * Sets the title to the string passed.
     * 
     * @param title
     *            the new title to be displayed.
     */
    public static void setTitle(String title) {
        // Null titles are ignored; others are upper-cased with the US locale so the result does
        // not depend on the device language, e.g. "Library" becomes "LIBRARY".
        if (title != null) {
            pageTitle.setText(title.toUpperCase(Locale.US));
        }
    }

    /**
     * Sets the wallet.
     */
    public static void setWallet() {
        appSettings.instance.isLoggedIn();
    }

    /**
     * Start network monitor.
     */
    public static void startNetworkMonitor() {
        // start network monitor - monitors changes in connectivity
        networkMonitor = new NetworkMonitor(AppStartup.getInstance().getApplicationContext());
        // Runs the monitor on its own thread; each call replaces both static references, and
        // onDestroy stops whichever monitor was started last.
        monitorThread = new Thread(networkMonitor);
        monitorThread.start();
    }

    /**
     * A Dummy Function to display the Success Box.
     * 
     * @param _context
     *            the Application Context.
     * @param _title
     *            The title of the Box
     * @param _content
     *            The content to be filled in the Box
     */
    public static void successBox(Context _context, String _title, String _content) {

        // Same as errorBox but with the info icon.
        FkDialogHelper.showDialog(new AlertDialog.Builder(_context).setMessage(_content).setIcon(android.R.drawable.ic_dialog_info).setTitle(_title)
                .setCancelable(true).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create());

    }

    /**
     * Switch screen.
     */
    private void switchScreen(int position) {
        // One transaction replaces R.id.flyte_main_page; an index outside 0–5 leaves fragment
        // null, so only currentFlytePosition changes and an empty transaction is committed.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragment = null;
        switch (position) {
            case 0: // home
                // The home slot keeps its current kind and gets a fresh instance of it;
                // landingPageFragment must already be set, which onCreate does before any switch.
                if (landingPageFragment.getClass().getName().equals(LanguageListFragment.class.getName())) {
                    landingPageFragment = LanguageListFragment.newInstance();
                }
                else {
                    landingPageFragment = HomePageFragment.newInstance();
                }
                fragment = landingPageFragment;
                break;
            case 1: // search
                fragment = new SearchPageFragment();
                break;
            case 2: // library
                fragment = LibraryMainFragment.newInstance();
                break;
            case 3: // now playing
                fragment = PlayerPageFragment.newInstance();
                break;
            case 4: // account
                fragment = new AccountPageFragment();
                break;
            case 5: // loading
                fragment = LoadingFragment.newInstance();
                break;
        }
        if (fragment != null) {
            // Home, player and account: left menu only, search icon visible, filter button hidden.
            if (position == 0 || position == 4
                    || position == 3) {
                showHeaderSearchButton();
                getSlidingMenu().setMode(SlidingMenu.LEFT);
                hideFilterOption();
            }
            else if (position == 2) {
                // Library turns on a right-hand secondary menu holding a new FilterMenuFragment,
                // committed in its own transaction, and removes the search icon from the layout so
                // the title gets the space.
                getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
                getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);

                // sliding menu shadow
                getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);

                // add menu fragment for filter options
                FragmentTransaction fragmentTransaction2 = super.getSupportFragmentManager().beginTransaction();
                Fragment leftMenuFragment2 = FilterMenuFragment.newInstance();
                fragmentTransaction2.replace(R.id.menu_frame_two, leftMenuFragment2);
                fragmentTransaction2.commit();
                hideHeaderSearchButton(true);

            }
            else {
                // Search and loading: left menu only, filter hidden, search icon invisible while
                // keeping its space.
                getSlidingMenu().setMode(SlidingMenu.LEFT);
                hideFilterOption();
                hideHeaderSearchButton(false);
            }

            fragmentTransaction.replace(R.id.flyte_main_page, fragment);
            // Replaces any close listener set by switchMainScreenToPos with one that only restores
            // the paging touch slop, so later menu closes do not switch screens again.
            getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {

                @Override
                public void onClosed() {
                    ViewConfiguration configuration = ViewConfiguration.get(getSelfContext());
                    // Restores the platform paging touch slop, undoing the fixed value 10 set by
                    // onOpenedListener while the menu is open.
                    getSlidingMenu().setTouchSlop(ViewConfigurationCompat.getScaledPagingTouchSlop(configuration));
                }

            });
        }
        // Recorded even when no fragment was chosen, and before the commit.
        currentFlytePosition = position;
        fragmentTransaction.commit();
    }
    
    /**
     * Called whenever sliding menu is opened sets the touch mode of the page
     */
    final SlidingMenu.OnOpenedListener onOpenedListener = new SlidingMenu.OnOpenedListener() {
        // On each open the menu contents are refreshed, the soft keyboard is hidden and a small
        // touch slop of 10 is set; the close listeners put the platform value back.
        public void onOpened() {
            if (slidingMenuFragment != null) {
                slidingMenuFragment.updateSlidingMenu();
                getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(btnSlidingMenu.getWindowToken(), 0);
                getSlidingMenu().setTouchSlop(10);
            }
        }
    };

    /**
     * Update wallet.
     */
    public static void updateWallet() {
        (new Thread(getWalletBalance)).start();
    }
    
    /**
     * With a saved language, shows the home page and optionally clears isLanguageUpdated; with an
     * empty preference it only marks the language list as the landing fragment and does not switch
     * screens.
     */
    public void closeLanguageOptions(boolean updateFlagToFalse) {
        if (!FlytePreferenceManager.instance.getLanguagePreference().equals("")) {
            landingPageFragment = HomePageFragment.newInstance();
            switchScreen(0);
            if (updateFlagToFalse) {
                isLanguageUpdated = false;
            }
        }
        else {
            landingPageFragment = LanguageListFragment.newInstance();
        }

    }
    public int getAlbumListPostion() {
        return libraryAlbumPosition;
    }

    public int getArtistListPosition() {
        return libraryArtistPosition;
    }

    public StorageManager.Filter getCurrentLibraryFilter() {
        return currentLibraryFilter;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getCurrentPagerPosition() {
        return libraryCurrentPosition;
    }
    /**
     * Before any screen is set (-1), picks from the launch intent: the player action gives 3, the
     * downloading-song action gives 2, anything else or no intent gives 0. After that it returns
     * the current index.
     */
    public int getDesiredFragment() {

        // if the slidingmenu is not initialized yet.
        if (currentFlytePosition == -1) {
            if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(ACTION_SHOW_PLAYER_PAGE)) {
                // in this case, open the playerpage
                return 3;
            }
            else if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(ACTION_SHOW_DOWNLOADING_SONG)) {
                // in this case, open the library page and show downloading page

                return 2;
            }
            else {

                // in this case, open the home page
                return 0;
            }

        }

        // if the slidingmenu is already initialized.
        return currentFlytePosition;

    }

    @Override
    public StorageManager.Filter getFilter() {
        return currentLibraryFilter;
    }

	public String getFsnFromDownloadingNotification() {
		return fsnFromDownloadingNotification;
	}

	public LandingPageData getHomepageCache() {
		return homepageCache;
	}

    public LruCache<String, Bitmap> getImageCache() {
        return imageCache;
    }

    /**
     * Lets anonymous listeners, where this is the listener, get the activity as a Context.
     */
    protected Context getSelfContext() {
        return this;
    }
      
    /**
     * Handles intents sent to the running activity: for either action it navigates through the
     * menu fragment if another screen is shown, or closes an open menu if the target is already
     * shown.
     */
    void handleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {

            String action = intent.getAction();

            if (action.equals(ACTION_SHOW_DOWNLOADING_SONG)) {
                
                if (slidingMenuFragment != null && currentFlytePosition != 2) {
                    slidingMenuFragment.selectOption(2);

                }
                else if (currentFlytePosition == 2 && getSlidingMenu().isMenuShowing()) {
                    toggle();
                }
                String iCurrDownloadSongFsn = intent.getStringExtra(KKeyCurrDownloadSongFsn);
                // Fired after navigation, even when nothing had to change, so listeners can show
                // the song for this fsn; the fsn is also stored for the fragments.
                EventRegistry.instance.fire(new DisplayCurrentlyDownloadSongEvent(iCurrDownloadSongFsn));
                setFsnFromDownloadingNotification(iCurrDownloadSongFsn);
            }
            else if (action.equals(ACTION_SHOW_PLAYER_PAGE)) {
                /*
                 * if the flyte_main_page is already open and the user presses
                 * the notification then don't do anything of if the current
                 * fragment is not player page then go to player page
                 * 
                 * but if the flyte_main_page is not open then it
                 * automatically will open the player page as getDesiredFragment
                 * is called
                 */

                if (slidingMenuFragment != null && currentFlytePosition != 3) {
                    slidingMenuFragment.selectOption(3);
                }

                else if (currentFlytePosition == 3 && getSlidingMenu().isMenuShowing()) {
                    toggle();
                }
            }
        }
    }

    public void hideFilterOption() {
        // Hides the filter with GONE so it takes no header space.
        btnFilter.setVisibility(View.GONE);
    }

    /**
     * true uses GONE so the title can take the icon's space; false uses INVISIBLE so the header
     * layout keeps its place.
     */
    public void hideHeaderSearchButton(boolean increaseMarginOfTitle) {
        if (increaseMarginOfTitle)
            iHdrSearchView.setVisibility(View.GONE);
        else
            iHdrSearchView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean isUpdated() {
        // The pair isUpdated and languageUpdated expose a flag that observers set after a language
        // change.
        return isLanguageUpdated;
    }

    @Override
    public void languageUpdated() {
        isLanguageUpdated = true;
    }
    @Override
    public void navigateToLibrary() {
        goToLibrary();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.verbose(TAG, "onActivityResult::Pos 1");

        // Only after the splash screen returns and only while the hint flag is unset; the flag is
        // set and saved right after starting the thread, so later returns skip the hint.
        if (requestCode == ERequestCodeShowSplashScreen && appSettings.instance.isHintShown() == false) {
            // Waits 3000 ms on a worker thread, then opens the menu partially on the UI thread as
            // a hint.
            Thread t = (new Thread(new Runnable() {

                @Override
                public void run() {
                    // sleep for 3 sec
                    try {
                        Thread.sleep(3000);

                        FlyteMainPage.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // open up the sliding menu partially as a hint
                                    getSlidingMenu().openPartialMenu(onOpenedListener);
                                }
                                catch (InterruptedException e) {

                                }

                            }
                        });

                    }
                    catch (InterruptedException e) {

                    }
                }
            }));

            t.start();

            appSettings.instance.setHintShown(true);
            appSettings.instance.saveSettings();

        }

        /* update the wallet balance */
        updateWallet();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu, then goes to home from any other screen; on home it
        // leaves the language list for the home page when a language is saved, and otherwise uses
        // the default back behavior.
        if (getSlidingMenu().isMenuShowing()) {
            toggle();
        }
        else {
            if (currentFlytePosition != 0) {
                if (slidingMenuFragment != null) {
                    slidingMenuFragment.selectOption(0);
                }
            }
            else {
                // on the language list with a language already chosen, go back to the home page
                if (landingPageFragment.getClass().getName().equals(LanguageListFragment.class.getName()) && !FlytePreferenceManager.instance.getLanguagePreference().equals("")) {
                    closeLanguageOptions(false);
                 }
                else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Called on Orientation Change
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces portrait whenever a configuration change reaches the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Initialize all Objects to its defaults, the header, the sliding menu and the event handlers.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored state resumes the saved screen index and suppresses the splash; a fresh start
        // uses -1 and true.
        if (savedInstanceState != null) {
            isFirstTimeLoading = savedInstanceState.getBoolean(FIRST_TIME_LOAD);
            currentFlytePosition = savedInstanceState.getInt(CURRENT_FRAGMENT);
        }
        else {
            isFirstTimeLoading = true;
            currentFlytePosition = -1;
        }

        setContentView(R.layout.flyte_main_page);
        // The library starts unfiltered, which setHeader(2) shows as the filter-off icon.
        currentLibraryFilter = StorageManager.Filter.FILTER_SHOW_ALL;
        // Registers this activity with the version checker; onDestroy clears it with null.
        FlyteVersionChecker.instance.setUpdateHandler(this);
        pageTitle = (TextView) findViewById(R.id.txt_page_title);
        llPageTitle = (LinearLayout) findViewById(R.id.ll_header_text);
        btnSlidingMenu = (ImageView) findViewById(R.id.btn_sliding_menu);
        btnSlidingMenu.setVisibility(View.VISIBLE);
        btnSlidingMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        btnFilter = (ImageView) findViewById(R.id.btn_filter);
        btnFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getSlidingMenu().showSecondaryMenu(true);
            }
        });

        iHdrSearchView = (ImageView) findViewById(R.id.img_header_search);

        iHdrSearchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (slidingMenuFragment != null) {
                    slidingMenuFragment.selectOption(1);
                }
            }
        });
        /**
         * Start Network Monitor - check for network connectivity
         */
        startNetworkMonitor();
        // Must run before OldDatabaseProcessor is started below, since it assigns the static
        // instance that task uses.
        setDeviceParameters();
        attachListeners();

        initializeCache();
        // An empty preference means no language has been chosen, so home starts on the language
        // list.
        if (FlytePreferenceManager.instance.getLanguagePreference().equals("")) {
            landingPageFragment = LanguageListFragment.newInstance();
        }
        else {
            isLanguageUpdated = false;
            landingPageFragment = HomePageFragment.newInstance();
        }
        setBehindContentView(R.layout.menu_frame);
        slidingMenuFragment = SlidingMenuFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Installs the menu fragment behind the content before customizeSlidingMenu configures the
        // menu it lives in.
        fragmentTransaction.replace(R.id.menu_frame, slidingMenuFragment, MENU_FRAGMENT);
        fragmentTransaction.commit();
        customizeSlidingMenu();

        if (isFirstTimeLoading) {
            // The splash is skipped when launched from a player or downloading notification, so
            // that screen appears directly.
            if (getIntent() == null || getIntent().getAction() == null
                    || (!(getIntent().getAction().equals(ACTION_SHOW_DOWNLOADING_SONG)) && !getIntent().getAction().equals(ACTION_SHOW_PLAYER_PAGE))) {
                startActivityForResult(new Intent(FlyteMainPage.this, Splash.class), ERequestCodeShowSplashScreen);

            }

        }

        // Converts old library data in the background; onDestroy cancels it.
        iOldDbProcessor = new OldDatabaseProcessor();
        iOldDbProcessor.execute();

        // start the fsn cacher
        iFsnCacheUpdater = new FsnCacheUpdateService(this);
        iFsnCacheUpdater.start(true);

        /** Start-of- Register Event Handlers */

        iStartedPlaybackEventHandler = new EventHandler() {

            @Override
            public boolean execute(Event evt) {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {

                        }
                    });
                }
                catch (Exception ex) {

                }
                return true;

            }
        };

        // Stop Playback Handler
        iStopPlaybackEventHandler = new EventHandler() {

            @Override
            public boolean execute(Event evt) {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                        }

                    });

                }
                catch (Exception ex) {

                }
                return true;
            }
        };

        // download has started or has completed
        iDownloadStartCompleteEventHandler = new EventHandler() {
            @Override
            public boolean execute(Event evt) {

                // Reads the track and completion flag from the event args; the flag is true only
                // when it equals KValueIsCompleteTrue.
                PendingDownloadSong keyTrack = (PendingDownloadSong) ((DownloadStartCompleteEvent) evt).getArgs().get("Track");
                boolean keyIsCompleted = ((DownloadStartCompleteEvent) evt).getArgs().get(DownloadStartCompleteEvent.KKeyIsComplete).equals(DownloadStartCompleteEvent.KValueIsCompleteTrue);
                // Reports the start or finish to analytics with page and section both
                // "PendingDownloads".
                sendDownloadStartCompleteEvent("PendingDownloads", "PendingDownloads", keyTrack, keyIsCompleted);
                return true;
            }
        };

        // filter library Handling
        filterLibraryEvent = new EventHandler() {
            @Override
            public boolean execute(Event evt) {

                if (evt != null && evt.getArgs() != null) {
                    // Stores the new filter; the header changes only while the library is shown:
                    // show-all gives the off icon and library title, any other filter the on icon
                    // and that filter's message.
                    StorageManager.Filter filterType = (StorageManager.Filter) evt.getArgs().get(FilterLibraryEvent.KEY_FILTER);
                    setCurrentLibraryFilter(filterType);
                    if (currentFlytePosition == 2) {
                        if (getCurrentLibraryFilter() == StorageManager.Filter.FILTER_SHOW_ALL) {
                            showFilterOption(false);
                        }
                        else {
                            showFilterOption(true);
                        }
                    }
                }
                return true;
            }
        };

        // updates the FlyteVersionChecker whenever network connects
        iNetworkStatusChangedEventHandler = new EventHandler() {
            @Override
            public boolean execute(Event evt) {
                // When connectivity comes back, asks the version checker to fetch the latest
                // available app version.
                if (evt instanceof NetworkStatusChangedEvent) {
                    boolean networkAvailable = ((NetworkStatusChangedEvent) evt).isNetworkAvailable;
                    if (networkAvailable) {
                        // as network is now available make a request to update the version of the app.
                        FlyteVersionChecker.instance.updateLatestAvailableVersionOfApp();
                    }
                }
                return false;
            }
        };

        // / Registering Event Handlers
        EventRegistry.instance.register(StartedPlaybackEvent.class, iStartedPlaybackEventHandler, 1.0);
        // Stop playback is registered with priority 2.0, the others with 1.0; onDestroy
        // unregisters each with the same class and value.
        EventRegistry.instance.register(StopPlaybackEvent.class, iStopPlaybackEventHandler, 2.0);
        EventRegistry.instance.register(DownloadStartCompleteEvent.class, iDownloadStartCompleteEventHandler, 1.0);
        EventRegistry.instance.register(FilterLibraryEvent.class, filterLibraryEvent, 1.0);
        EventRegistry.instance.register(NetworkStatusChangedEvent.class, iNetworkStatusChangedEventHandler, 1.0);

        /** End-of- Register Event Handlers */

        // Connect to the player service once, then release the manager.
        iPlayerServiceMgr = new PlayerServiceManager(FlyteMainPage.this, new PlayerServiceManagerObserver() {

            @Override
            public void offerPlayerServiceManagerEvent(final PlayerServiceManagerObserver.TPlayerServiceManagerEvent tEventType) {

                // The observer's work runs on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // On connection the service state is read once.
                        if (tEventType == PlayerServiceManagerObserver.TPlayerServiceManagerEvent.EEventConnected) {
                            PlayerService iPlayerService = iPlayerServiceMgr.getService();
                            if (iPlayerService != null) {
                                iPlayerService.getState();
                            }
                        }

                        // Whatever event arrives, the manager is paused, destroyed and nulled
                        // after this first callback, so onPause, onResume and onDestroy skip it
                        // from then on.
                        iPlayerServiceMgr.onPause();
                        iPlayerServiceMgr.onDestroy();
                        iPlayerServiceMgr = null;
                    }
                });

            }
        });

        // Restore the pending downloads
        DownloadServiceManager.restoreDownloads(this);

    }

    @Override
    public void onDestroy() {
        // Releases the player manager if its callback has not already done so, then stops the
        // background workers and unregisters everything registered in onCreate.
        if (iPlayerServiceMgr != null) {
            iPlayerServiceMgr.onDestroy();
        }
        // cancel(false) does not interrupt the task; its loop checks isCancelled, so it stops
        // between tracks and skips clearing the tables.
        iOldDbProcessor.cancel(false);
        iFsnCacheUpdater.stop();

        EventRegistry.instance.unregister(StartedPlaybackEvent.class, iStartedPlaybackEventHandler, 1.0);
        EventRegistry.instance.unregister(StopPlaybackEvent.class, iStopPlaybackEventHandler, 2.0);
        EventRegistry.instance.unregister(DownloadStartCompleteEvent.class, iDownloadStartCompleteEventHandler, 1.0);
        EventRegistry.instance.unregister(FilterLibraryEvent.class, filterLibraryEvent, 1.0);
        EventRegistry.instance.unregister(NetworkStatusChangedEvent.class, iNetworkStatusChangedEventHandler, 1.0);
        FlyteVersionChecker.instance.setUpdateHandler(null);
        super.onDestroy();
        // The network monitor is stopped after super.onDestroy, then its thread is interrupted.
        networkMonitor.stop();
        monitorThread.interrupt();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        // The hardware menu key toggles the sliding menu and is consumed; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggle();
            ret = true;
        }
        else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.verbose(TAG, "onNewIntent: Pos 1");

        super.onNewIntent(intent);
        // Intents delivered to the existing activity go through handleIntent; the launch intent is
        // read instead by getDesiredFragment and showDownloadingSongEvent.
        handleIntent(intent);

    }

    @Override
    protected void onPause() {
        if (iPlayerServiceMgr != null) {
            iPlayerServiceMgr.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each return to the foreground resumes the player manager if still held, refreshes the
        // wallet and checks for a newer app version.
        if (iPlayerServiceMgr != null) {
            iPlayerServiceMgr.onResume();
        }

        /* update the wallet balance */
        updateWallet();

        FlyteVersionChecker.instance.updateLatestAvailableVersionOfApp();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FIRST_TIME_LOAD, false);
        outState.putInt(CURRENT_FRAGMENT, currentFlytePosition);
    }
    
    /**
     * Builds an AnalyticsRequest with a new tracker for the application, the given page and
     * section, a download track event with an empty success value and operator "d", and the track
     * with its completion flag, then hands it to FlyteAnalytics.
     */
    public void sendDownloadStartCompleteEvent(final String sKeyPageName, String sKeyPageSection, PendingDownloadSong aStrTrackInfo, boolean isComplete) {

        /**
         * Send Relevant Tracking Information using Tracking Library.
         */
        // get a tracker instance
        AppMeasurement iOmnitureTracker = new AppMeasurement(this.getApplication());
        final String kStrEventSuccess = "";
        final String kStrEventOperator = "d";
        final String kStrEventDefaultDownload = "DownloadTrack";
        AnalyticsRequest iAnalyticsRequest = new AnalyticsRequest();
        iAnalyticsRequest.tracker = iOmnitureTracker;

        iAnalyticsRequest.setPageParams(sKeyPageName, sKeyPageSection);
        iAnalyticsRequest.setTrackEvent(kStrEventSuccess, kStrEventOperator, kStrEventDefaultDownload);
        iAnalyticsRequest.setDownloadStartCompleteParams(aStrTrackInfo, isComplete);

        // Dispatch the request to analytics
        FlyteAnalytics.sendTrackingData(iAnalyticsRequest);

    }

    public void setAlbumListPostion(int currentPosition) {
        libraryAlbumPosition = currentPosition;
    }

    public void setArtistListPosition(int currentPosition) {
        libraryArtistPosition = currentPosition;
    }

    public void setCurrentLibraryFilter(StorageManager.Filter currentLibraryFilter) {
        this.currentLibraryFilter = currentLibraryFilter;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setCurrentPagerPosition(int currentPosition) {
        libraryCurrentPosition = currentPosition;
    }

	public void setFsnFromDownloadingNotification(
			String fsnFromDownloadingNotification) {
		this.fsnFromDownloadingNotification = fsnFromDownloadingNotification;
	}

	/**
	 * Display Header and add appropriate icons and action buttons.
	 * 
	 * @param screenPosition
	 *            the position of the flyte_main_page on the screen.
	 */
	public void setHeader(int screenPosition) {
		// Resets the header to a plain state first: no click listener, the not-pressed color and
		// no drawables; only home with a chosen language restores a tappable title.
		llPageTitle.setOnClickListener(null);
		llPageTitle.setBackgroundColor(getResources().getColor(R.color.color_header_background__not_pressed));
		pageTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		switch (screenPosition) {
		case 0: // home
			// Home shows "Select Language" on the language list; otherwise the saved language name
			// becomes a tappable title with a down triangle that opens the language list.
			if (landingPageFragment.getClass().getName().equals(LanguageListFragment.class.getName())) {
				setTitle("Select Language");
			} else {
				setTitle(FlytePreferenceManager.instance.getLanguagePreference());
				llPageTitle.setOnClickListener(languageSelectListner);
				llPageTitle.setBackgroundResource(R.drawable.header_image_background);
				pageTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.action_bar_icon_triangle_white_south, 0);
			}
			hideFilterOption();
			showHeaderSearchButton();
			break;
		case 1: // search
			hideFilterOption();
			hideHeaderSearchButton(false);
			setTitle(GlobalStrings.search.getStringVal());
			break;
		case 2: // library
			hideHeaderSearchButton(true);
			// The library title and filter icon come from showFilterOption, based on whether the
			// filter is show-all.
			if (getCurrentLibraryFilter() == StorageManager.Filter.FILTER_SHOW_ALL) {
				showFilterOption(false);
			} else {
				showFilterOption(true);
			}
			break;
		case 3: // now playing
			hideFilterOption();
			showHeaderSearchButton();
			setTitle(GlobalStrings.player.getStringVal());
			break;
		case 4: // account
			hideFilterOption();
			showHeaderSearchButton();
			setTitle(GlobalStrings.account.getStringVal());
			break;
		}
	}

    public void setHomepageCache(LandingPageData homepageCache) {
        this.homepageCache = homepageCache;
    }

    public void setImageCache(LruCache<String, Bitmap> imageCache) {
        this.imageCache = imageCache;
    }

    public void setSearchIconVisibility(boolean visible) {
        // false uses INVISIBLE, so the icon's space is kept.
        iHdrSearchView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void showDownloadingSongEvent() {
        // Takes the fsn from the launch intent whenever it has an action; getStringExtra gives
        // null when the extra is absent, so the stored fsn may be null.
        if (getIntent() != null && getIntent().getAction() != null) {
            String iCurrDownloadSongFsn = getIntent().getStringExtra(KKeyCurrDownloadSongFsn);
            setFsnFromDownloadingNotification(iCurrDownloadSongFsn);
        }
    }

    /*
     * method for library filter
     */
    public void showFilterOption(final boolean _showAlbum) {

        // true shows the filter-on icon with the current filter's message as title; false shows
        // the off icon and the library title. The button is made visible either way.
        if (_showAlbum) {
            btnFilter.setImageResource(R.drawable.browse_navigate_filter_on);
            setTitle(getCurrentLibraryFilter().message());
        }
        else {
            btnFilter.setImageResource(R.drawable.browse_navigate_filter_off);
            setTitle(GlobalStrings.library.getStringVal());
        }
        btnFilter.setVisibility(View.VISIBLE);

    }

    public void showHeaderSearchButton() {
        iHdrSearchView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Switches the main flyte_main_page being displayed to the given screen index. If the slide menu is open,
     * a loading screen is shown and the requested screen is displayed once the menu closes. Selecting the
     * current screen again toggles the slide menu.
     * 
     * @param screenIndex
     *            the index of the flyte_main_page that is required to switch to.
     */
    public void switchMainScreenToPos(final int screenIndex) {
        // With the menu open, shows loading (5) at once, starts closing, sets the header for the
        // target now and defers the real switch to the close callback; e.g. picking library from
        // home goes home, then 5, then 2 on close. Picking the current screen only toggles the
        // menu.
        if (currentFlytePosition != screenIndex) {
            // check whether slide menu is open, if yes, close slide menu and
            // Display
            // flyte_main_page on menu close
            if (getSlidingMenu().isMenuShowing()) {
                switchScreen(5);
                toggle();
                setHeader(screenIndex);
                getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
                    public void onClosed() {
                        // switchScreen installs its own close listener, so this deferred switch
                        // runs only once.
                        switchScreen(screenIndex);
                        ViewConfiguration configuration = ViewConfiguration.get(getSelfContext());
                        getSlidingMenu().setTouchSlop(ViewConfigurationCompat.getScaledPagingTouchSlop(configuration));
                    }
                });
            }
            else {
                switchScreen(screenIndex);
            }
        }
        else {
            toggle();
        }
    }

    @Override
    public void switchToLibrary() {
        goToLibrary();

    }

    /**
     * Receives completion messages from the worker runnables and acts on each by its what code;
     * other codes only reach Handler's default handling.
     */
    private static class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WALLETLOADDONE:
                    // getWalletBalance also posts this with no network or after a non-200 status,
                    // so listeners fire without a new balance in those cases; only a null response
                    // skips the message.
                    EventRegistry.instance.fire(new WalletUpdatedEvent());
                    setWallet();
                    break;
                case DOWNLOADERSTOPDONE:
                    if (dialog != null) {
                        FkDialogHelper.dismissProgressDialog(dialog);
                    }
                    break;
                default:
            }
            super.handleMessage(msg);
        }
    }
    
    /** *********************************************** Start Runnables********************************************* */

    /**
     * Creates a runnable for fetching the current wallet balance if the network is available.
     */
    static Runnable getWalletBalance = new Runnable() {
        public void run() {
            // Only with network: sends the wallet request; a null response returns without
            // posting. On status 200 the settings are refreshed, the balance stored and the online
            // library updater started.
            if (appSettings.instance.isNetworkAvailable()) {

                FkApiRequestWalletBalance iWalletBalanceRequest = new FkApiRequestWalletBalance();
                String iWalletBalResponse = FkApiClient.instance.processRequest(iWalletBalanceRequest);

                if (iWalletBalResponse == null) {
                    return;
                }

                FkApiResponseWallet iWalletBalanceResponse = new FkApiResponseWallet(iWalletBalResponse);
                iWalletBalanceResponse.populateResponseObject();

                if (iWalletBalanceResponse.getStatusCode() == 200) {
                    appSettings.instance.refresh(iWalletBalanceResponse);
                    appSettings.instance.setWallet_balance(iWalletBalanceResponse.getBalance());
                    OnlineLibraryUpdater.instance.start();
                }

            }
            Message msg = new Message();
            msg.what = WALLETLOADDONE;
            tabhostUpdateHandler.sendMessage(msg);
        }
    };
    
    static Runnable stopDownloaderRunnable = new Runnable() {
        @Override
        public void run() {
            // Pauses all downloads through the static activity instance, loops until the queue
            // reports no active downloads, cleans it up, then posts DOWNLOADERSTOPDONE to dismiss
            // the progress dialog.
            DownloadQueue.instance.pauseAll(instance);

            while (DownloadQueue.instance.getActiveCount() > 0) { // this should end when all the downloads have stopped
            }
            DownloadQueue.instance.cleanUp();
            Message msg = new Message();
            msg.what = DOWNLOADERSTOPDONE;
            tabhostUpdateHandler.sendMessage(msg);

        }
    };
    
    /** *************************************** End Runnables ****************************************************** */

    private class OldDatabaseProcessor extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Writes each stored fsn into the mp3 file of every track without album info, then
            // clears all library tables; a failure on one track is logged and the loop moves on.
            LibraryDAO iLibraryDao = null;
            boolean isOpened = false;

            try {
                iLibraryDao = new LibraryDAO(instance);
                iLibraryDao.open();
                isOpened = true;

                // get all tracks for whom no album info exists.
                List<LibraryTrack> tracks = iLibraryDao.getTracksWithoutAlbumInfo(null);

                // Null or empty: returns early without clearing tables; finally still closes the
                // DAO.
                if (tracks == null || tracks.size() == 0) {
                    // no tracks. do nothing.
                    return null;
                }

                // write the fsn back into each track's mp3 file.
                LibraryTrack track;
                for (int iCounter = 0; iCounter < tracks.size() && !this.isCancelled(); iCounter++) {
                    track = tracks.get(iCounter);
                    try {
                        FsnCacheUpdater.insertFlyteFsnIntoMp3File(track.getFsn(), track.getPath());
                    }
                    catch (Exception e) {
                        String message = String.format("OldDatabaseProcessor::doInBackground: An error occured [%s]",
                                e != null && e.toString() != null ? e.toString() : "Unknown Error");
                        Logger.debug(TAG, message);
                    }
                }

                // clear all the database tables.
                if (!this.isCancelled()) {
                    iLibraryDao.clearAllTables();
                }
            }
            catch (Exception e) {

            }
            finally {
                // isOpened makes sure close is only called after open returned normally.
                if (isOpened) {
                    iLibraryDao.close();
                }
            }
            return null;
        }
    }

}
