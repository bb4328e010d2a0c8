/*
 * Shows an album's track list and its recommended albums, and handles taps on a recommendation and
 * album purchases. Album id, referral info and page name/type arrive as fragment arguments, which
 * onCreate reads into fields. Two event handlers are built in onCreate, registered in onResume and
 * unregistered in onPause, so album and recommendation results are only applied while the fragment
 * is resumed. A received album fills the list, and its title is kept in the arguments. Purchase
 * analytics add recommendation params when the page was opened from a recommendation, marked by a
 * non-null referral id and an index other than -1.
 */
package com.flipkart.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.flipkart.activities.AlbumPageActivity;
import com.flipkart.adapters.NewTrackListAdapter;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.Album;
import com.flipkart.components.Track;
import com.flipkart.components.downloader.DownloadQueue;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.event.AlbumReceivedEvent;
import com.flipkart.event.AlbumRecommendationReceivedEvent;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.fragments.providers.AlbumScrollListenerProvider;
import com.flipkart.listeners.onHomePageClickListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.storage.StorageManager;
import com.flipkart.utils.AlbumAndSongPurchaser;
import com.flipkart.utils.FragmentAlbumAndSongPurchaser;
import com.flipkart.utils.GlobalStrings;
import com.omniture.AppMeasurement;

import java.util.List;
import java.util.Locale;

public class AlbumPageTrackListFragment extends TrackListFragment implements onHomePageClickListener {

    private String                      TAG = "AlbumPageTrackListFragment";
    private Context                     context;
    private EventHandler                albumReceivedEvent;
    private EventHandler                albumRecommendationReceivedEvent;
    private AlbumScrollListenerProvider albumScrollListenerProvider;

    public static String KKeyReferralAlbumId    = "referral_album_id";
    public static String KKeyReferredAlbumIndex = "referred_album_index";

    public static String KKeyAlbumId   = "album_id";
    public static String KKeyPageName  = "page_name";
    public static String KKeyPageType  = "page_type";
    public static String KKeyAlbumName = "album_name";

    private String                      iAlbumId;
    private String                      iReferralAlbumId;
    private int                         iReferredAlbumIndex;
    private String                      iAlbumName;

    /**
     * Writes referral extras using AlbumPageActivity's keys, because the bundle is for that
     * activity's intent. Both extras are skipped when there is no source album or
     * getRecommendedAlbumIndex returns -1 for the clicked album.
     */
    private void insertRecommendationInfo(String srcAlbumIdStr, String dstAlbumIdStr, Bundle bundle) {

        int dstAlbumIndex = getRecommendedAlbumIndex(dstAlbumIdStr);
        if(srcAlbumIdStr != null && dstAlbumIndex != -1) {
            bundle.putString(AlbumPageActivity.KKeyReferralAlbumId, srcAlbumIdStr);
            bundle.putInt(AlbumPageActivity.KKeyReferredAlbumIndex, dstAlbumIndex);
        }
    }


    /**
     * The album name is not put here; it is added to the same arguments bundle once the album
     * arrives through AlbumReceivedEvent.
     */
    public static AlbumPageTrackListFragment newInstance(String referralAlbumId, int referredAlbumIndex, String albumId, String pageName, String pageType) {
        AlbumPageTrackListFragment frag = new AlbumPageTrackListFragment();

        Bundle bundle = new Bundle();
        bundle.putString(KKeyReferralAlbumId, referralAlbumId);
        bundle.putInt(KKeyReferredAlbumIndex, referredAlbumIndex);
        bundle.putString(KKeyAlbumId, albumId);
        bundle.putString(KKeyPageName, pageName);
        bundle.putString(KKeyPageType, pageType);

        frag.setArguments(bundle);

        return frag;
    }

    @Override
    protected NewTrackListAdapter createAdapter(List<Track> trackList) {
        // Starts from the superclass adapter and turns recommendations on, registering this
        // fragment to receive the recommended-album taps.
        NewTrackListAdapter adapter = super.createAdapter(trackList);
        adapter.setDoNotShowRecommendation(false);
        adapter.setOnHomePageClickListener(this);
        return adapter;
    }

    /**
     * Queues every adapter track whose id is not in the given list, at the bitrate from
     * appSettings. A null from createDownloadSongFromTrack skips that track. The list is refreshed
     * once, after all rows have been updated.
     */
    public void downloadPendingSongsInAlbum(List<String> libraryTracks) {
        NewTrackListAdapter.Track track;
        PendingDownloadSong song;

        int size = iAdapter.getCount();
        for (int i = 0; i < size; i++) {
            track = iAdapter.getItem(i);
            if (!libraryTracks.contains(track.iId)) {
                song = PendingDownloadSong.createDownloadSongFromTrack(getTrackFromTrackList(track.iId), appSettings.instance.getBitrate());
                if (song != null) {
                    DownloadQueue.instance.addToQueueAndStartDownload(song, context);
                    updateUiAndStartMonitoring(track, song, false);
                }
            }
        }
        iAdapter.notifyDataSetChanged();
    }

    @Override
    protected AlbumAndSongPurchaser getAlbumAndSongPurchaser() {
        // Created lazily and cached, so the page name/type check below runs only once. Setting
        // iPageName or iPageType after the first call does not turn Omniture tracking on.
        if (iAlbumAndSongPurchaser == null) {
            iAlbumAndSongPurchaser = new FragmentAlbumAndSongPurchaser(
                    this,
                    getActivity(),
                    this,
                    0,
                    5,
                    ERequestCodeWalletChargerUserAddressInput,
                    ERequestCodeWalletChargerPaymentMethodSelection,
                    4,
                    6
            ) {
                @Override
                protected void sendTrackPurchaseAnalytics(Track track, String status) {
                    // Forwards purchase analytics to this fragment, so referral params are added
                    // to purchase events.
                    AlbumPageTrackListFragment.this.sendTrackPurchaseAnalytics(track, status);
                }
            };

            if(iPageName != null && iPageType != null) {
                iAlbumAndSongPurchaser.enableOmnitureTracking(iPageName, iPageType);
            }
        }
        return iAlbumAndSongPurchaser;
    }

    /**
     * Gives the anonymous event handlers in onCreate a reference to this fragment.
     */
    protected Fragment getThisFragment() {
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cached for the StorageManager, DownloadQueue and dialog calls, which run outside the
        // attach callback.
        context = getActivity();
        try {
            albumScrollListenerProvider = (AlbumScrollListenerProvider) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host, because onCreateView needs the activity's
            // album scroll listener.
            throw new ClassCastException(activity.toString() + " must implement AlbumScrollListenerProvider");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null) {
            iReferralAlbumId = bundle.getString(KKeyReferralAlbumId);
            // -1 is the "not referred" marker when the key is absent; insertRecommendationInfo and
            // sendTrackPurchaseAnalytics check for it.
            iReferredAlbumIndex = bundle.getInt(KKeyReferredAlbumIndex, -1);
            iAlbumId = bundle.getString(KKeyAlbumId);
            iAlbumName = bundle.getString(KKeyAlbumName);

            String iDebugStr1 = String.format(Locale.US, "Referral Album Id : %s", iReferralAlbumId != null ? iReferralAlbumId : "null");
            String iDebugStr2 = String.format(Locale.US, "Current Album Id : %s", iAlbumId != null ? iAlbumId : "null");
            String iDebugStr3 = String.format(Locale.US, "Referred Album Index : %d", iReferredAlbumIndex);

            Logger.verbose(TAG, iDebugStr1);
            Logger.verbose(TAG, iDebugStr2);
            Logger.verbose(TAG, iDebugStr3);
        }

        albumReceivedEvent = new EventHandler() {

            @Override
            public boolean execute(Event event) {
                if (event != null && event.getArgs() != null) {
                    Album receivedAlbum = (Album) event.getArgs().get(AlbumReceivedEvent.KKeyAlbum);
                    // Events for other albums are ignored. iAlbumId is dereferenced here, so the
                    // arguments must carry an album id or this throws a NullPointerException.
                    if (iAlbumId.equals(receivedAlbum.getId())) {
                        List<Track> receivedTrackList = receivedAlbum.getTrackList();
                        loadData(receivedTrackList);
                        noMoreData(false);
                        iAlbumName = receivedAlbum.getTitle();

                        // Keep the album title in the arguments for later use
                        Fragment thisFrag = getThisFragment();
                        Bundle bundle = thisFrag.getArguments();
                        // Written into the same bundle returned by getArguments, so the title is
                        // still there if the fragment is recreated from its arguments.
                        bundle.putString(KKeyAlbumName, receivedAlbum.getTitle());
                    }
                }
                // Returns true for every event, including ones ignored because of a null event,
                // null args or a different album id.
                return true;
            }
        };

        albumRecommendationReceivedEvent = new EventHandler() {
            @Override
            public boolean execute(Event event) {
                if (event != null && event.getArgs() != null) {
                    List<Album> receivedAlbumList = (List<Album>) event.getArgs().get(AlbumRecommendationReceivedEvent.KKeyRecommendationList);
                    // A missing list is ignored; setRecommendationData itself does not accept
                    // null.
                    if (receivedAlbumList != null) {
                        setRecommendationData(receivedAlbumList);
                    }
                }

                return true;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // iList exists only after super.onCreateView has built the view, and the provider is set
        // in onAttach, which runs earlier.
        iList.setOnScrollListener(albumScrollListenerProvider.getAlbumScrollListener());
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onHomePageClick(final String clickedAlbumId) {
        // When offline, only a toast is shown and no page is opened.
        if (!appSettings.instance.isNetworkAvailable()) {
            // Display message that says you have to be online
            Toast.makeText(getActivity(), Messages.getMessageFor(Messages.Types.NO_CONN_LISTEN_SONGS), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getActivity(), AlbumPageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("caller", 0);
            bundle.putString(GlobalStrings.album_id.getStringVal(), clickedAlbumId);
            // The current album becomes the referral source. For example, if the clicked album
            // sits at recommendation index 2, the next page gets this album's id and index 2 for
            // its purchase analytics.
            insertRecommendationInfo(iAlbumId, clickedAlbumId, bundle);
            intent.putExtras(bundle);
            // With NO_HISTORY, the opened album page is not kept in the back stack once the user
            // leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the register calls in onResume with the same class, handler and value, so no
        // handler stays registered after the pause.
        EventRegistry.instance.unregister(AlbumReceivedEvent.class, albumReceivedEvent, 1.0);
        EventRegistry.instance.unregister(AlbumRecommendationReceivedEvent.class, albumRecommendationReceivedEvent, 1.0);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventRegistry.instance.register(AlbumReceivedEvent.class, albumReceivedEvent, 1.0);
        EventRegistry.instance.register(AlbumRecommendationReceivedEvent.class, albumRecommendationReceivedEvent, 1.0);
    }



    public void processAblumPurchase(String albumName) {
        // Online library songs set the purchased state, and offline library songs decide which
        // tracks are skipped when downloading.
        List<String> tracks         = getAdapterTrackIds();

        List<String> libraryTracks  = StorageManager.getOnlineLibrarySongs(tracks, context);
        List<String> diffTracks     = StorageManager.getOfflineLibrarySongs(tracks, context);

        updateAdapterAllTrackStates(libraryTracks, diffTracks);

        String resultMsg = "";
        // Songs are downloaded only when the user's preference allows it and the offline lookup
        // returned a list. The success message differs to say whether a download started.
        if (shouldDownloadSongsBasedOnPreference(context)) {
            if(diffTracks != null) {
                downloadPendingSongsInAlbum(diffTracks);
            }
            resultMsg = String.format(Messages.getMessageFor(Messages.Types.ALBUM_PURCHASE_SUCCESS_AND_DOWNLOAD_MSG), albumName);
        } else {
            resultMsg = String.format(Messages.getMessageFor(Messages.Types.ALBUM_PURCHASE_SUCCESS_MSG), albumName);
        }

        showEitherDialogOrToastMessage(context, resultMsg);
    }

    @Override
    protected void sendSongPreviewAnalytics(String trackId) {
        try {

            AnalyticsRequest aRequest = new AnalyticsRequest();
            aRequest.tracker = new AppMeasurement(getActivity().getApplication());

            // Built by concatenation, so album "X" on page "Album" gives "Album:X", and a missing
            // name shows as "null".
            String pageIdStr = iPageName + ":" + iAlbumName;
            aRequest.setPageParams(pageIdStr, iPageType);

            if(iTrackPendingPreview != null) {
                aRequest.setTrackPreviewParams(iTrackPendingPreview);
                // The pending preview is sent once and then cleared, so later previews don't
                // repeat its params.
                iTrackPendingPreview = null;
            }

            aRequest.setTrackEvent(trackId, "o", "PlayingSample");

            FlyteAnalytics.sendTrackingData(aRequest);

            String iDebugStr1 = String.format("sendSongPreviewAnalytics: PageName:%s PageType:%s", pageIdStr != null ? pageIdStr : "null", iPageType != null ? iPageType : "null");
            Logger.verbose(TAG, iDebugStr1);
        } catch(Exception e) {

        }
    }

    public void sendTrackPurchaseAnalytics(Track track, String successStatus) {
        try {

            AnalyticsRequest aRequest = new AnalyticsRequest();
            aRequest.tracker = new AppMeasurement(getActivity().getApplication());

            String pageName = "Order Confirmation";
            // Purchase events always report the fixed Order Confirmation page and Checkout type,
            // whatever page the purchase came from.
            aRequest.setPageParams(pageName, "Checkout");

            aRequest.setTrackOrderConfirmationParams(track, successStatus);

            // Recommendation-conversion params are added only when the page was opened from a
            // recommendation, meaning both the referral id and the index were set.
            if(iReferralAlbumId != null && iReferredAlbumIndex != -1) {
                aRequest.setRecommendedProductPurchasedParams(iReferralAlbumId, iAlbumId, iReferredAlbumIndex);
            }

            aRequest.setTrackPageView();

            FlyteAnalytics.sendTrackingData(aRequest);

            String iDebugStr1 = String.format(Locale.US,
                    "Omniture event sent. ReferralAlbumId:%s ReferredAlbumIndex:%d",
                    iReferralAlbumId != null ? iReferralAlbumId : "null",
                    iReferredAlbumIndex,
                    iAlbumId != null ? iAlbumId : "null");
            Logger.verbose(TAG, iDebugStr1);
        } catch(Exception e) {

        }
    }

    public void setRecommendationData(List<Album> albumList) {
        // An empty list shows the no-recommendations state and sends no analytics. A null list
        // would throw here, so callers must pass a list.
        if (albumList.size() > 0) {
            showRecommendedAlbums(albumList);
        } else {
            showNoRecommendationsFound();
        }

        if(albumList.size() > 0) {
            try {
                AnalyticsRequest aRequest = new AnalyticsRequest();
                aRequest.tracker = new AppMeasurement(getActivity().getApplication());

                aRequest.setAlbumRecommendationsLoadedParams(iAlbumId, albumList.size());

                // The event has no track id; the album id and the count go through
                // setAlbumRecommendationsLoadedParams instead.
                aRequest.setTrackEvent("", "o", AnalyticsRequest.iAlbumRecommendationsShown);

                FlyteAnalytics.sendTrackingData(aRequest);

                String iDebugStr = String.format("Omniture event sent. AlbumId: %s", iAlbumId);
                Logger.verbose(TAG, iDebugStr);
            } catch (Exception e) {

            }
        }
    }
}
