/*
 * Shows a list of tracks and lets the user preview, buy, download, pause or resume downloads of,
 * and play each one from its row. Rows are NewTrackListAdapter.Track items built from component
 * Tracks in loadData, and each row's state comes from the online library, the offline library, the
 * download queue and the player service. The adapter's click callbacks land in the on*Click
 * methods. Player and download events and per-song Observer updates come in on other threads and
 * are posted to the UI thread to change row states. Handlers and observers are attached in
 * onCreateView and while downloads are monitored, and are detached in onDestroyView.
 */
package com.flipkart.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.adapters.NewTrackListAdapter;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestSample;
import com.flipkart.api.jackson.response.FkApiResponseSampleUrl;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.Album;
import com.flipkart.components.Track;
import com.flipkart.components.downloader.DownloadQueue;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.error.exceptions.NullTrackException;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.downloader.DownloadStartCompleteEvent;
import com.flipkart.event.mediaplayer.StartedPlaybackEvent;
import com.flipkart.event.mediaplayer.StopPlaybackEvent;
import com.flipkart.flyte.R;
import com.flipkart.library.OnlineLibraryUpdater;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.OnSongCompleteListener;
import com.flipkart.listeners.onAlbumAndSongPurchaserListener;
import com.flipkart.listeners.onDownloadClickListener;
import com.flipkart.listeners.onNewPurchaseClickListener;
import com.flipkart.listeners.onNewSampleClickListener;
import com.flipkart.listeners.onPauseResumeClickListener;
import com.flipkart.listeners.onPlayClickListener;
import com.flipkart.listeners.onStopSongClickListener;
import com.flipkart.managers.FlytePreferenceManager;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.observers.PlayerServiceManagerObserver;
import com.flipkart.player.PlayerServiceManager;
import com.flipkart.service.PlayerService;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.PlayerSong;
import com.flipkart.utils.AlbumAndSongPurchaser;
import com.flipkart.utils.FkDialogHelper;
import com.flipkart.utils.FkLoadingDialog;
import com.flipkart.utils.FkProgressDialog;
import com.flipkart.utils.FragmentAlbumAndSongPurchaser;
import com.flipkart.utils.GlobalStrings;
import com.flipkart.utils.SamplePlayer;
import com.flipkart.utils.Utils;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class TrackListFragment extends Fragment implements onNewPurchaseClickListener, onNewSampleClickListener, onPlayClickListener
, onDownloadClickListener, onPauseResumeClickListener, onStopSongClickListener, Observer, onAlbumAndSongPurchaserListener
, PlayerServiceManagerObserver, OnSongCompleteListener, FkApiResponseHandler {

	/**
	 * Page name and type from the fragment arguments; both must be non-null for the purchaser to
	 * get Omniture tracking enabled.
	 */
	protected String iPageName;
	protected String iPageType;

	/**
	 * Argument keys read in onCreate to fill iPageName and iPageType.
	 */
	protected static String KEY_PageName = "page_name";
	protected static String KEY_PageType = "page_type";

	protected ListView iList;
	NewTrackListAdapter iAdapter;
	protected String TAG;
	protected LinearLayout loadingView;
	protected LinearLayout errorMsg;
	protected TextView error;
	/**
	 * Component tracks behind the adapter rows, matched to rows by id through
	 * getTrackFromTrackList; loadData appends to it and clearData empties it.
	 */
	protected List<Track> iTrackList;
	/**
	 * Downloads being observed, keyed by fsn, so each track has at most one PendingDownloadSong
	 * this fragment observes.
	 */
	Map<String,PendingDownloadSong> iDownloadMap;
	
	private EventHandler iPlayerSongStartedEventHandler;
	private EventHandler iPlayerSongStoppedEventHandler;
	private EventHandler iDownloadEventHandler;

	PlayerServiceManager iPlayerServiceMgr;
	protected AlbumAndSongPurchaser iAlbumAndSongPurchaser;
	/**
	 * Track whose preview was last requested; sendSongPreviewAnalytics reads it once and then
	 * clears it.
	 */
	protected Track iTrackPendingPreview;
	/**
	 * Request codes handed to the purchaser in getAlbumAndSongPurchaser and matched again in
	 * onActivityResult.
	 */
	protected final static int ERequestCodeLoginForPurchase = 0;
	protected static int ERequestCodeWalletChargerPaymentMethodSelection = 2;
	protected static int ERequestCodeWalletChargerUserAddressInput = 3;
	protected final static int ERequestCodeWalletChargerPayment = 4;
	protected final static int ERequestCodeUserAddressInput = 5;
	protected final static int ERequestCodeWalletLogin = 6;
	
	private Activity parent;

	/**
	 * In-flight preview request and its progress dialog; both are set to null once the request
	 * finishes or is cancelled, so cancelSamplePlayRequest does nothing for a finished request.
	 */
	FkApiRequestHandler iSamplePlayerReqHandler;
	FkProgressDialog iSamplePlayerProgDlg;
	private FkLoadingDialog iPurchaseDlg;

	/**
	 * Last value written by the checkbox in the auto-download dialog; true means the dialog keeps
	 * being shown.
	 */
	boolean promptForUpdate = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Logger.verbose("TrackListFragment::onActivityResult", "Pos 1");
		super.onActivityResult(requestCode, resultCode, data);
		// Only these five codes go to the purchaser; results for any other code,
		// ERequestCodeWalletLogin included, stop at the superclass call.
		if (requestCode ==  ERequestCodeLoginForPurchase ||
				requestCode == ERequestCodeWalletChargerPaymentMethodSelection ||
				requestCode == ERequestCodeWalletChargerUserAddressInput ||
				requestCode == ERequestCodeWalletChargerPayment ||
				requestCode == ERequestCodeUserAddressInput) {
			// The purchaser is created lazily on the first purchase click, so a result can arrive
			// while it is still null.
			if (iAlbumAndSongPurchaser != null)
				iAlbumAndSongPurchaser.purchaseCallback(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Kept for the fragment's lifetime; the rest of the code uses getActivity, which returns
		// null once the fragment is detached.
		parent = activity;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		Logger.verbose(TAG, "onCreate::Pos 1");
		// Both collections are created here, before any view exists, so loadData and the handlers
		// can rely on them being non-null.
		iTrackList = new ArrayList<Track>();
		iDownloadMap =  new HashMap<String, PendingDownloadSong>();
		Bundle arguments = getArguments();
		if(arguments != null)
		{
			iPageName = arguments.getString(KEY_PageName);
			iPageType = arguments.getString(KEY_PageType);
		}
		
		// Set after the first log call, so that call logs with a null tag.
		TAG = getClass().getSimpleName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Logger.verbose(TAG, "onCreateView::Pos 1");
		// Subclasses pick the layout through getLayout, but it must still contain the list,
		// loading, errormessage and error views looked up below.
		View view = inflater.inflate(getLayout(), container, false);

		iList = (ListView) view.findViewById(R.id.list);
		loadingView = (LinearLayout) view.findViewById(R.id.loading);
		errorMsg = (LinearLayout) view.findViewById(R.id.errormessage);
		error = (TextView) view.findViewById(R.id.error);
		// The adapter starts empty; rows are added later through loadData.
		iAdapter = createAdapter(new ArrayList<Track>());
		iList.setAdapter(iAdapter);
		// The manager binds to the player service; until it reports EEventConnected, getService
		// may return null and the playing row cannot be marked.
		iPlayerServiceMgr = new PlayerServiceManager(getActivity(), this);
		iPurchaseDlg = new FkLoadingDialog(getActivity());
		// Start in the loading state; loadData hides it and handleError swaps it for the error
		// message.
		prepareLoadingView( );

		//
		// Setup handler for player service events
		//

		iPlayerSongStartedEventHandler = new EventHandler() {
			@Override
			//
			// May be from non-main thread of player service
			//
			public boolean execute(Event e) {
				// A null activity means the fragment is detached, and the event is dropped.
				Activity activity = getActivity();
				if (activity != null ) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() 
						{
							// The current song is asked for again instead of being read from the
							// event, and it is mapped from storage id to fsn because rows are
							// keyed by fsn.
							PlayerSong playerSong = getCurrentPlayingSongFromPlayerService();
							if (playerSong != null) {
								String fsn = StorageManager.getFsnByStorageId(playerSong.getStorageId(), getActivity());
								// Rows are only updated when the playing song is in this list;
								// otherwise nothing changes.
								if (fsn != null && iAdapter.getPosition(fsn) != -1) {
									updateAdapterTracksPlayingState(fsn, true);
								}
							}
						}
					});
				}
				return true;
			}
		};

		iPlayerSongStoppedEventHandler = new EventHandler() {
			@Override
			//
			// May be from non-main thread of player service
			//
			public boolean execute(Event e) {
				Activity activity = getActivity();
				if (activity != null ) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A null fsn clears the PLAYING state from every row without marking
							// another one.
							updateAdapterTracksPlayingState(null, true);
						}
					});
				}
				return true;
			}
		};

		iDownloadEventHandler = new EventHandler() {
			@Override
			//
			// May be from non-main thread of the downloader
			//
			public boolean execute(final Event e) {
				Activity activity = getActivity();
				if (activity != null ) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The event carries the PendingDownloadSong and a completion flag in
							// its argument map; the flag is compared with KValueIsCompleteTrue.
							Map args = ((DownloadStartCompleteEvent)e).getArgs();
							PendingDownloadSong song = (PendingDownloadSong)args.get(DownloadStartCompleteEvent.KKeyTrack);
							if (args.get(DownloadStartCompleteEvent.KKeyIsComplete).equals(DownloadStartCompleteEvent.KValueIsCompleteTrue)) {
								// A finished download needs no more progress updates, so its
								// observer is removed before the row is set to DOWNLOADED.
								TrackListFragment.this.stopMonitoringSongDownload(song);
								//
								// Notify the list adapter
								//
								int pos = iAdapter.getPosition(song.getFsn());
								if (pos != -1) {
									NewTrackListAdapter.Track adapterTrack = iAdapter.getItem(pos);
									adapterTrack.iState = NewTrackListAdapter.Track.TTrackState.DOWNLOADED;
									iAdapter.notifyDataSetChanged();
								}
							} else { // download started, monitor the song
								// A started download may have begun somewhere else, such as
								// auto-download after a purchase, so the row starts monitoring
								// here too; startMonitoringSongDownload replaces any earlier
								// observer for the same fsn.
								int pos = iAdapter.getPosition(song.getFsn());
								if (pos != -1) {
									NewTrackListAdapter.Track adapterTrack = iAdapter.getItem(pos);
									updateUiAndStartMonitoring(adapterTrack, song, true);
								}
							}
						}
					});
				}
				return true;
			}
		};

		// Priority 1.0 must match the values used in onDestroyView, because unregister is called
		// with the same triple.
		EventRegistry.instance.register(StopPlaybackEvent.class, iPlayerSongStoppedEventHandler, 1.0);
		EventRegistry.instance.register(StartedPlaybackEvent.class, iPlayerSongStartedEventHandler, 1.0);
		EventRegistry.instance.register(DownloadStartCompleteEvent.class, iDownloadEventHandler, 1.0);
		return view;
	}

	@Override
	public void onDestroy() {
		Logger.verbose(TAG, "onDestroy::Pos 1");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Logger.verbose(TAG, "onDestroyView::Pos 1");
		super.onDestroyView();
		// Unregistering here pairs with the registration in onCreateView, so a recreated view does
		// not leave the old handlers live.
		EventRegistry.instance.unregister(StopPlaybackEvent.class, iPlayerSongStoppedEventHandler, 1.0);
		EventRegistry.instance.unregister(StartedPlaybackEvent.class, iPlayerSongStartedEventHandler, 1.0);
		EventRegistry.instance.unregister(DownloadStartCompleteEvent.class, iDownloadEventHandler, 1.0);
		iPlayerServiceMgr.onDestroy();
		// Each observed download drops this fragment as an observer before the map is cleared;
		// otherwise the songs would keep calling update on a fragment with no view.
		for (PendingDownloadSong song: iDownloadMap.values()) {
			song.deleteObserver(this);
		}
		iDownloadMap.clear();
		cancelSamplePlayRequest();
	}

	@Override
	public void onDownloadClick(Object sender, onDownloadClickListener.TEvent event, Object data) {
		// Only clicks from this fragment's own adapter with the download event are handled; data
		// is the row position.
		if (sender == iAdapter && event == onDownloadClickListener.TEvent.EEventClickDownload) {
			//
			// Schedule track for download
			//
			Integer pos = (Integer)data;
			if (pos != null) {
				NewTrackListAdapter.Track adapterTrack = iAdapter.getItem(pos);
				// The purchase data needed for the download comes from the component Track, found
				// by the row's id.
				Track track = getTrackFromTrackList(adapterTrack.iId);

				// The download is built at the bitrate from app settings; a null result means
				// nothing is queued and no toast is shown.
				PendingDownloadSong pendingSong = PendingDownloadSong.createDownloadSongFromTrack(track, appSettings.instance.getBitrate());

				if (pendingSong != null) {
					DownloadQueue q = DownloadQueue.instance;
					q.addToQueueAndStartDownload(pendingSong, getActivity());
					String messageTxt = Messages.getMessageFor(Messages.Types.DOWNLOAD_STARTED);
					Toast.makeText(getActivity(), messageTxt, Toast.LENGTH_LONG).show();
					// The row moves to its downloading state at once and the fragment starts
					// observing the song for progress.
					updateUiAndStartMonitoring(adapterTrack, pendingSong, true);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen cancels any preview request still loading and stops any preview that
		// is playing.
		cancelSamplePlayRequest();
		SamplePlayer.stopPlayer();
		iPlayerServiceMgr.onPause();
	}

	@Override
	public void onPauseResumeClick(Object sender, onPauseResumeClickListener.TEvent event, Object data) {
		if (sender == iAdapter && event == onPauseResumeClickListener.TEvent.EEventPauseResumeClick) {
			//
			// Pause, resume or retry the download
			//
			Integer pos = (Integer)data;
			if (pos != null) {
				NewTrackListAdapter.Track adapterTrack = iAdapter.getItem(pos);
				// Only downloads this fragment is observing can be paused or resumed; a row with
				// no entry in iDownloadMap ignores the click.
				PendingDownloadSong pendingSong = iDownloadMap.get(adapterTrack.iId);
				if (pendingSong != null) {
					// Waiting, starting, resuming, paused and downloading states all go to
					// togglePause, which flips the song between paused and running.
					if (pendingSong.getStatus() == PendingDownloadSong.Status.WAITING ||
							pendingSong.getStatus() == PendingDownloadSong.Status.RESUMING ||
							pendingSong.getStatus() == PendingDownloadSong.Status.STARTING) {
						//
						// Downloading can be paused
						//
						DownloadQueue q = DownloadQueue.instance;
						q.togglePause(pendingSong, getActivity());
					} else if (pendingSong.getStatus() == PendingDownloadSong.Status.PAUSED) {
						//
						// Toggle pause/resume
						//
						DownloadQueue q = DownloadQueue.instance;
						q.togglePause(pendingSong, getActivity());
					} else if (pendingSong.getStatus() == PendingDownloadSong.Status.ERROR_AUTORESUME ||
							pendingSong.getStatus() == PendingDownloadSong.Status.ERROR_NO_AUTORESUME) {
						// On an error the whole queue is asked to resume its interrupted
						// downloads, not only this song, and the song's error text is shown
						// briefly before the retry message.
						DownloadQueue q = DownloadQueue.instance;
						q.resumeInterruptedDownloads(getActivity());
						if (pendingSong.errmsg != null) {
							_showShort(pendingSong.errmsg);
						}
						String messageTxt = Messages.getMessageFor(Messages.Types.RETRYING_DOWNLOAD);
						_show(messageTxt);
					} else if (pendingSong.getStatus() == PendingDownloadSong.Status.DONE) {
						String messageTxt = Messages.getMessageFor(Messages.Types.DOWNLOADING_SONG_ALREADY);
						_show(messageTxt);
					} else if (pendingSong.getStatus() == PendingDownloadSong.Status.NOT_STARTED) {
						// Nothing to do until the download has started
					} else if (pendingSong.getStatus() == PendingDownloadSong.Status.DOWNLOADING) {
						DownloadQueue q = DownloadQueue.instance;
						q.togglePause(pendingSong, getActivity());
					}
				}
			}
		}
	}

	protected void prepareLoadingView( )
	{
		errorMsg.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
	}


	@Override
	public void onPlayClick(Object sender, onPlayClickListener.TEvent event, Object data) {
		if (sender == iAdapter && event == onPlayClickListener.TEvent.EEventClickPlay) {
			//
			// Play song
			//
			Integer pos = (Integer)data;
			if (pos != null) {
				NewTrackListAdapter.Track adapterTrack = iAdapter.getItem(pos);
				// The song to play comes from local storage by fsn; a row not in storage gives
				// null and ends in the play error toast.
				PlayerSong song = StorageManager.getPlayerSongByFsn(adapterTrack.iId, getActivity());
				PlayerService playerService = iPlayerServiceMgr.getService();
				if (playerService != null && song != null) {
					// When the player is playing or paused it already has a queue, so the song is
					// found in it or inserted into it instead of replacing it.
					if (playerService.getState() == PlayerService.TPlayerState.EStatePlaying ||
							playerService.getState() == PlayerService.TPlayerState.EStatePaused ) {
						//
						// See if song is in queue
						//
						try {
							// If found, the player stops and jumps to that queue index.
							int index = playerService.findSongInQueue(song);
							if (index != -1) {
								//
								// Jump to song and start
								//
								playerService.stop();
								playerService.jumpToAndPlay(index);
							} else {
								//
								// Insert song - and start the player at that index
								//
								int curr = playerService.getCurrent();
								playerService.stop();
								playerService.addSongAtPosition(curr, song);
								playerService.jumpToAndPlay(curr);
							}
							// The row is marked PLAYING right away instead of waiting for
							// StartedPlaybackEvent, and any preview is stopped so two sources
							// never play at once.
							updateAdapterTracksPlayingState(adapterTrack.iId, true);
							SamplePlayer.stopPlayer();
						} catch (Exception e) {
							String msg = Messages.getMessageFor(Messages.Types.PLAY_ERROR);
							_show(msg);
						}
					} else {
						// An idle or stopped player gets the song queued and started in a single
						// call.
						playerService.enqueueAndPlay(song);
						updateAdapterTracksPlayingState(adapterTrack.iId, true);
						SamplePlayer.stopPlayer();
					}
				} else {
					String msg = Messages.getMessageFor(Messages.Types.PLAY_ERROR);
					_show(msg);
				}
			}
		}
	}

	@Override
	public void onPurchaseClick(Object sender, onNewPurchaseClickListener.TEvent event, Object data) {
		//
		// Purchase a single song
		//
		AlbumAndSongPurchaser purchaser = getAlbumAndSongPurchaser();
		Integer pos = (Integer)data;
		if (pos != null) {
			NewTrackListAdapter.Track adapterTrack = iAdapter.getItem(pos);
			String fsnOfTrack = adapterTrack.iId;
			Track track = null;
			// Linear search by id; if no component track matches, track stays null and is still
			// passed to the purchaser.
			for (Track t: iTrackList) {
				if (t.getId().equals(fsnOfTrack)) {
					track = t;
					break;
				}
			}
			try {
				purchaser.purchaseSong(track);
			} catch (NullTrackException e) {
				String msg = Messages.getMessageFor(Messages.Types.UNKNOWN);
				_show(msg);
			}
		} else {
			String msg = Messages.getMessageFor(Messages.Types.UNKNOWN);
			_show(msg);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		iPlayerServiceMgr.onResume();
	}

	@Override
	public void onSampleClick(Object sender, onNewSampleClickListener.TEvent event, Object data) {
		// Any earlier preview request is cancelled first, so at most one is in flight and only its
		// response plays.
		cancelSamplePlayRequest();
		if(!appSettings.instance.isNetworkAvailable()) 
		{
			String messageTxt = Messages.getMessageFor(Messages.Types.NO_CONN);
			Toast.makeText(getActivity(), messageTxt, Toast.LENGTH_LONG).show();
			return;
		}
		Integer pos = (Integer) data;
		NewTrackListAdapter.Track adapterTrack = iAdapter.getItem(pos);
		// Records which row's preview is playing; the adapter presumably reads
		// SamplePlayer.currentId to draw that row.
		SamplePlayer.currentId = adapterTrack.iId;
		// The request is built from the row's sample link; the link to the audio itself comes back
		// in the response, handled in processPreviewResponse.
		FkApiRequestSample request = new FkApiRequestSample(adapterTrack.iSampleHref);
		iSamplePlayerReqHandler = new FkApiRequestHandler(this);
		iSamplePlayerReqHandler.sendRequest(request);

		iSamplePlayerProgDlg = new FkProgressDialog(getActivity());
		iSamplePlayerProgDlg.showDlg("", 
				Messages.getMessageFor(Messages.Types.FETCHING_PREVIEW),
				new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog cancels the request and clears both references, so a
				// response arriving later is never matched to a dialog.
				if (iSamplePlayerReqHandler != null) iSamplePlayerReqHandler.cancel();
				iSamplePlayerReqHandler = null;
				iSamplePlayerProgDlg = null;
			}
		});


		// Kept for the analytics sent once the preview starts.
		iTrackPendingPreview = this.getTrackFromTrackList(adapterTrack.iId);
	}

	@Override
	public void onSongComplete() {
		// Redraws the rows when a preview ends, so the row no longer shows as playing its sample.
		iAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStopSongClick(Object sender, onStopSongClickListener.TEvent event, Object data) {
		if (sender == iAdapter && event == onStopSongClickListener.TEvent.EEventStopPlay) {
			//
			// Stop song
			//
			Integer pos = (Integer)data;
			if (pos != null) {
				PlayerService service = iPlayerServiceMgr.getService();
				if (service != null) {
					// The service's toggle is used for the stop button, and then every row loses
					// its PLAYING state.
					service.toggle();
					updateAdapterTracksPlayingState(null, true);
				}
			}
		}
	}

	@Override
	public void offerAlbumAndSongPurchaserEvent(TAlbumAndSongPurchaserListenerEventType event, String data) {
		switch(event) {
		case EEventTypeAlbumPurchaseSuccess:
			break;

		case EEventTypeTrackPurchaseSuccess: 
		{
			iPurchaseDlg.dismissDlg();
			FlyteMainPage.updateWallet();
			OnlineLibraryUpdater instance = OnlineLibraryUpdater.instance;
			instance.updateLibrary();
			Track track = iAlbumAndSongPurchaser.getCurrTrack();
			processTrackPurchase(track, data);
			break;
		}

		// Each RequestStarted event shows the shared progress dialog and the matching RequestDone
		// event dismisses it.
		case EEventTypeWalletPaymentOptionsRequestStarted:
			iPurchaseDlg.showDlg("", data);
			break;

		case EEventTypeWalletPaymentOptionsRequestDone:
			iPurchaseDlg.dismissDlg();
			break;

		case EEventTypeAlbumPurchaseRequestStarted:
			break;

		case EEventTypeAlbumPurchaseRequestDone:
			break;

		case EEventTypeTrackPurchaseRequestStarted:
		{
			Track track = iAlbumAndSongPurchaser.getCurrTrack();
			String msgToShow = data;
			// For a free track, the purchaser's message is replaced by a formatted one with the
			// track title.
			if ( track.isFree() ) {
				msgToShow = String.format(Messages.getMessageFor(Messages.Types.PURCHASING_FREE_ITEM), track.getTitle());
			}
			iPurchaseDlg.showDlg("", msgToShow);
			break;
		}

		case EEventTypeTrackPurchaseRequestDone:
			iPurchaseDlg.dismissDlg();
			break;

		// Any event not listed closes the dialog and shows the generic unknown-error toast.
		default:
			iPurchaseDlg.dismissDlg();
			String msg = Messages.getMessageFor(Messages.Types.UNKNOWN);
			_show(msg);
			break;
		}
	}

	/**
	 * Marks the purchased track as bought, starts its download if the preference allows it
	 * and tells the user about the purchase
	 */
	public void processTrackPurchase(Track track, String data) {
		FragmentActivity activity = getActivity();
		// The track is recorded in the online library before the row changes, so later state
		// checks find it as bought.
		OnlineLibraryUpdater.addTrackToOnlineLibrary(track, activity );

		String msgToShow;
		int pos = iAdapter.getPosition(track.getId());
		if (pos != -1) {
			NewTrackListAdapter.Track adapterTrack = iAdapter.getItem(pos);
			// Bought but not yet on the device; if a download starts below, the row moves on to a
			// downloading state.
			adapterTrack.iState = NewTrackListAdapter.Track.TTrackState.NOT_DOWNLOADED;
			iAdapter.notifyDataSetChanged();
			} 

		// Auto-download follows the user's preference; the success message tells the user whether
		// the download started.
		if ( shouldDownloadSongsBasedOnPreference(activity) ) {
			PendingDownloadSong pendingSong = PendingDownloadSong.createDownloadSongFromTrack(track, appSettings.instance.getBitrate());
			if( pendingSong != null ) {
				// start download
				DownloadQueue q = DownloadQueue.instance;
				q.addToQueueAndStartDownload(pendingSong, activity);
				if (pos != -1) {
					// The row is only monitored when the track is in this list; the download
					// itself is queued either way.
					updateUiAndStartMonitoring(iAdapter.getItem(pos), pendingSong, true);
				}
			}
			
			msgToShow = Messages.getMessageFor(Messages.Types.TRACK_PURCHASE_SUCCESS_AND_DOWNLOAD_MSG);
		} else {
			msgToShow = Messages.getMessageFor(Messages.Types.TRACK_PURCHASE_SUCCESS_MSG);
		}

		// Both messages are format strings that take the track title.
		msgToShow = String.format(msgToShow, track.getTitle());

		showEitherDialogOrToastMessage(activity, msgToShow);
	}

	/**
	 * This function is responsible for determining whether to show auto-download dialog or just a toast telling between "dowloaded and added to library" or "added library only"
	 * @param context
	 * @param message
	 */
	protected void showEitherDialogOrToastMessage(Context context, String message) {

		// once the anniversary promo has started, switch auto-download from never to wifi a single time
		if(Utils.isAfterFlyteAnniversaryPromo()  && !FlytePreferenceManager.instance.getAutoDownloadPromoSwitchHappened()) {
			// The flag is stored even when the preference was not "never", so a preference the
			// user changes later is never switched again.
			FlytePreferenceManager.instance.setAutoDownloadPromoSwitchHappened(true);
			// see if auto-download switch is set as never, then set to wifi, as promo
			if (FlytePreferenceManager.instance.getAutoDownloadPreference().equals("never")) {
				FlytePreferenceManager.instance.setAutoDownloadPreference("wifi");
				// tell the user that the preference was changed
				FlytePreferenceManager.instance.setPromptForAutoDownloadChangedDialog(true);
			}
		}

		// check if we need to tell the user that the auto-download preference has been changed
		if(FlytePreferenceManager.instance.getPromptForAutoDownloadChangedDialog()) 
		{
			// The dialog includes the purchase message, so no toast is shown as well.
			showAutoDownloadPreferenceChangedDialog(context, message);
		} else {
			_show(message);
		}

	}

	/**
	 * This function shows Alert Dialog with information of "Auto-Download preferences changed" with checkbox for "understood"
	 * @param context
	 * @param message
	 */
	private void showAutoDownloadPreferenceChangedDialog(Context context, String message) {
		View checkBoxView = View.inflate(context, R.layout.checkbox_alert, null);
		CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox_alert);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkbox, boolean arg1) {
				// Ticked stops further prompts; unticking turns them back on. The value is saved
				// at each change, not when the dialog closes.
				if(arg1)
				{
					promptForUpdate = false;	
				}	
				else
					promptForUpdate = true;

				FlytePreferenceManager.instance.setPromptForAutoDownloadChangedDialog(promptForUpdate);
			}
		});

		checkBox.setText(GlobalStrings.understood.getStringVal());

		// The purchase message comes first, then a blank line, then the explanation of the changed
		// preference.
		String messageInMultiLine = message + "\n\n" + GlobalStrings.autoDownloadChangedMessage.getStringVal();
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setMessage(messageInMultiLine)
				.setTitle(GlobalStrings.autoDownloadDialogTitle.getStringVal())
				.setView(checkBoxView).setNeutralButton ("Ok", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						dialog.cancel();
					}  
				}).create();

		FkDialogHelper.showDialog(alertDialog);

	}

	/**
	 * Checks the preference to see if we should download songs
	 * @param context
	 * @return
	 */
	protected boolean shouldDownloadSongsBasedOnPreference(Context context) {
		String pref = FlytePreferenceManager.instance.getAutoDownloadPreference();

		// && binds before ||, so this reads "always" or ("wifi" and on Wi-Fi). For example, "wifi"
		// on mobile data gives false, and "always" gives true on any network.
		return pref.equals("always") || pref.equals("wifi")  && Utils.isNetworkWiFi(context);
	}


	protected NewTrackListAdapter createAdapter(List<Track> trackList) {
		Activity activity = getActivity();
		// The adapter starts empty with the buy/download row layout, and this fragment receives
		// each of its six click callbacks.
		NewTrackListAdapter adapter = new NewTrackListAdapter(activity, R.layout.buy_download_track_row, new ArrayList<NewTrackListAdapter.Track>());
		// Recommendations stay hidden until showRecommendedAlbums turns them on.
		adapter.setDoNotShowRecommendation(true);
		adapter.setOnPurchaseClickListener(this);
		adapter.setOnSampleClickListener(this);
		adapter.setOnPlayClickListener(this);
		adapter.setOnDownloadClickListener(this);
		adapter.setOnPauseResumeClickListener(this);
		adapter.setOnStopClickListener(this);
		return adapter;
	}

	@Override
	public void offerAlbumAndSongPurchaserError(
			final onAlbumAndSongPurchaserListener.TAlbumAndSongPurchaserListenerErrorType error,
			final String data) {
		// The progress dialog is closed first, for every error type, whether or not a message
		// follows.
		iPurchaseDlg.dismissDlg();
		String msg;
		switch(error) {
		case EErrorTypeLoginCanceled:
			break;


		case EErrorTypeAlbumAlreadyBought:
			break;

		case EErrorTypeTrackAlreadyBought:
			// The track stays current in the purchaser, so the row can be reset from the local
			// libraries.
			Track currTrack = iAlbumAndSongPurchaser.getCurrTrack();
			FlyteMainPage.errorBox(getActivity(), GlobalStrings.itemAlreadyBought.getStringVal(), Messages.getMessageFor(Messages.Types.ITEM_ALREADY_BOUGHT));

			// Update the state of the list item
			int pos =  iAdapter.getPosition(currTrack.getId()) ;
			if(pos!=-1){
				boolean isSongAdded = StorageManager.isOfflineLibrarySong(currTrack.getId(), getActivity());
				boolean isSongOnline = StorageManager.isOnlineLibrarySong(currTrack.getId(), getActivity());
				
			// One-element lists let the shared state logic run for this single track: offline copy
			// first, then a pending download, then the online library.
			Map<String, PendingDownloadSong> allDPS =  DownloadQueue.instance.getPendingMap();
			List<String> listALC = new ArrayList<String>();
			if(isSongAdded) listALC.add(currTrack.getId());
			List<String> listAC = new ArrayList<String>();
			if(isSongOnline) listAC.add(currTrack.getId());
			decideAlbumAvailabilityChange(listAC, listALC, allDPS, iAdapter.getItem(pos), true);
			}
			break;

		case EErrorTypeServerResponseEmpty:
			// These errors carry their user text in data, which is shown as is; cancellations show
			// nothing.
			msg = data;
			_show(msg);
			break;

		case EErrorTypeUnknown:
			msg = data;
			_show(msg);
			break;

		case EErrorTypeOrderIdEmpty:
			msg = data;
			_show(msg);
			break;

		case EErrorTypePurchaseCancel:
			break;

		case EErrorTypeWalletRechargeFailure:
			msg = data;
			_show(msg);
			break;

		case EErrorTypeWalletRechargeCancel:
			break;			

		case EErrorTypeInputAddressCorrupt: 
			msg = data;
			_show(msg);
			break;

		case EErrorTypeAddressInputCanceled:
			break;

		default:
			msg = Messages.getMessageFor(Messages.Types.UNKNOWN);
			_show(msg);
			break;
		}
	}

	/**
	 * Subclasses may override this to use another layout with the same view ids.
	 */
	public int getLayout() {
		return R.layout.track_list;
	}


	protected void clearData() {
		// Observers are removed before the map is cleared, as in onDestroyView, so old downloads
		// stop calling update.
		for (PendingDownloadSong song: iDownloadMap.values()) {
			song.deleteObserver(this);
		}
		iDownloadMap.clear();
		iTrackList.clear();
		iAdapter.clear();
		iAdapter.hasMoreResults();

	}

	public void _show(String msg) {
		Context context = getActivity();
		if (context != null) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

	public void _showShort(String msg) {
		Context context = getActivity();
		if (context != null) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	protected void loadData(List<Track> tracks) {
		// Tracks are appended, not replaced; callers wanting a fresh list call clearData first.
		List<String> fsnList = new ArrayList<String>();
		for (Track track: tracks) {
			iTrackList.add(track);
			fsnList.add(track.getId());
		}
		// The library states are fetched once for the whole batch instead of once per track.
		List<String> songsInOnlineLibrary = StorageManager.getOnlineLibrarySongs(fsnList, getActivity());
		List<String> songsInOfflineLibrary = StorageManager.getOfflineLibrarySongs(fsnList, getActivity());
		// A snapshot of the queue's pending downloads; tracks found in it get observed for
		// progress.
		Map<String,PendingDownloadSong> allDPS =  DownloadQueue.instance.getPendingMap();
		for (Track track: tracks) {
			NewTrackListAdapter.Track adapterTrack = convertToListAdapterTrack(track);
			// State is set before the row is added, and without notify, so the list is redrawn
			// once at the end.
			decideAlbumAvailabilityChange(songsInOnlineLibrary, songsInOfflineLibrary, allDPS, adapterTrack, false);
			iAdapter.add(adapterTrack);
		}
		// The player service may already be playing one of these tracks; if it is not yet bound,
		// offerPlayerServiceManagerEvent marks the row later.
		PlayerSong playerSong = getCurrentPlayingSongFromPlayerService();
		if (playerSong != null) {
			String fsn = StorageManager.getFsnByStorageId(playerSong.getStorageId(), getActivity());
			if (fsn != null && iAdapter.getPosition(fsn) != -1) {
				updateAdapterTracksPlayingState(fsn, false);
			}
		}
		iAdapter.notifyDataSetChanged();
		// Data is now shown, so both the loading view and any earlier error are hidden.
		errorMsg.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
	}


	/**
	 * Row ids in adapter order, used to query the libraries for every row.
	 */
	public List<String> getAdapterTrackIds() {
		List<String> fsnList = new ArrayList<String>();
		int size = iAdapter.getCount();
		for (int i=0; i < size; i++) {
			NewTrackListAdapter.Track track = iAdapter.getItem(i);
			fsnList.add(track.iId);
		}
		return fsnList;
	}

	/**
	 * Drops all loaded data and shows the generic error text instead of the list; the exception
	 * itself is not used.
	 */
	protected void handleError(final Exception e) {
		clearData();
		String errorString = Messages.getMessageFor(Messages.Types.UNKNOWN);
		error.setText(errorString);
		loadingView.setVisibility(View.GONE);
		errorMsg.setVisibility(View.VISIBLE);
	}

	/**
	 * Copies the fields the row needs; the single artist becomes the first entry of the row's
	 * artist list.
	 */
	private NewTrackListAdapter.Track convertToListAdapterTrack(Track componentTrack ) {
		NewTrackListAdapter.Track adapterTrack = new NewTrackListAdapter.Track();
		adapterTrack.iAlbum =componentTrack.getAlbum();
		adapterTrack.iArtists.add(componentTrack.getArtist());
		adapterTrack.iCost = componentTrack.getCost();
		adapterTrack.iDuration = componentTrack.getDuration();
		adapterTrack.iId = componentTrack.getId();
		adapterTrack.iSampleHref = componentTrack.getSampleHref();
		adapterTrack.isAvailable = componentTrack.isAvailable();
		adapterTrack.isFree = componentTrack.isFree();
		adapterTrack.iTitle = componentTrack.getTitle();
		adapterTrack.iUgcRating = componentTrack.getUgcRating();
		return adapterTrack;
	}

	/**
	 * Tells the adapter there is nothing more to load; reset also redraws the list now.
	 */
	protected void noMoreData(boolean reset) {
		iAdapter.noMoreResults();
		if ( reset ) {
			iAdapter.notifyDataSetChanged();
		}
	}

	protected AlbumAndSongPurchaser getAlbumAndSongPurchaser() {
		// Created once and reused, so its current track and pending activity results last between
		// purchase steps.
		if (iAlbumAndSongPurchaser == null) {
			iAlbumAndSongPurchaser = new FragmentAlbumAndSongPurchaser(
					this, 
					getActivity(), 
					this,
					ERequestCodeLoginForPurchase, 
					ERequestCodeUserAddressInput,
					ERequestCodeWalletChargerUserAddressInput,
					ERequestCodeWalletChargerPaymentMethodSelection,
					ERequestCodeWalletChargerPayment,
					ERequestCodeWalletLogin);
			// Tracking is enabled only when both page values came in the fragment arguments.
			if( iPageName != null && iPageType != null)
			{
				iAlbumAndSongPurchaser.enableOmnitureTracking(iPageName, iPageType);
			}
			
		}
		return iAlbumAndSongPurchaser;
	}


	@Override
	public void offerFkApiResponseEvent(FkApiRequestHandler handler,
			TFkApiResponseHandlerEvent event, FkApiRequest request,
			final String response) {

		// Responses may come on a worker thread, so handling is posted to the UI thread; a
		// detached fragment drops them.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only a received preview response is handled here; other request types and
					// other events are ignored.
					if (request.getRequestType() == FkApiRequest.RequestType.PREVIEW_TRACK &&
							event == TFkApiResponseHandlerEvent.EEventResponseReceived) {
						//
						// Dismiss the progress dialog
						//
						if (iSamplePlayerProgDlg != null) {
							iSamplePlayerProgDlg.dismissDlg();
							iSamplePlayerProgDlg = null;
						}
						// The request has finished, so its handler is cleared and a later
						// cancelSamplePlayRequest will not cancel it.
						iSamplePlayerReqHandler = null;

						//
						// Play preview
						//
						try {
							processPreviewResponse(response);
						}
						catch (Exception e) {
							String msg = Messages.getMessageFor(Messages.Types.SAMPLE_PLAY_ERROR);
							_show(msg);
						}
					}
				}
			});
		}

	}

	@Override
	public void offerPlayerServiceManagerEvent(
			TPlayerServiceManagerEvent event) {
		// Only connection matters here: once bound, the currently playing song can be looked up
		// and its row marked PLAYING.
		if (event == TPlayerServiceManagerEvent.EEventConnected) {
			PlayerSong playerSong = getCurrentPlayingSongFromPlayerService();
			if (playerSong != null) {
				String fsn = StorageManager.getFsnByStorageId(playerSong.getStorageId(), getActivity());
				if (fsn != null && iAdapter.getPosition(fsn) != -1) {
					updateAdapterTracksPlayingState(fsn, true);
				}
			}
		}
	}

	/**
	 * Cancel any in-flight sample play requests
	 */
	private void cancelSamplePlayRequest() {
		// Safe to call when nothing is pending; both fields are null-checked and cleared.
		if (iSamplePlayerProgDlg != null) {
			iSamplePlayerProgDlg.dismissDlg();
			iSamplePlayerProgDlg = null;
		}
		if (iSamplePlayerReqHandler != null) {
			iSamplePlayerReqHandler.cancel();
			iSamplePlayerReqHandler = null;
		}
	}


	/**
	 * Function to handle sample play response
	 * @param response
	 */
	private void processPreviewResponse(String response) {
		// A null response gives the error toast; a non-200 status ends quietly with no message.
		if (response != null) {
			FkApiResponseSampleUrl handler = new FkApiResponseSampleUrl(response);
			handler.populateResponseObject();
			if (handler.getStatusCode() == 200) {
				String url = handler.getUrl();
				// Playback needs a non-empty url; with an empty one nothing plays, but the list is
				// still redrawn and analytics still sent.
				if (url != null && url.length() > 0) {
					SamplePlayer.play(url, getActivity());
					// Set after play so that onSongComplete redraws the rows when the preview
					// ends.
					SamplePlayer.setOnSongCompleteListener(this);
				}

				iAdapter.notifyDataSetChanged();
				
				sendSongPreviewAnalytics(url);
			}
		} else {
			String msg = Messages.getMessageFor(Messages.Types.SAMPLE_PLAY_ERROR);
			_show(msg);
		}
	}
	
	/**
	 * Function to call for sending the analytics parameter for song preview.
	 * @param url url of the played sample
	 */
	protected void sendSongPreviewAnalytics(String url)
	{
		try
		{
			AnalyticsRequest analyticRequest = new AnalyticsRequest();
			// The tracker is built from the application; getActivity being null here throws, which
			// the catch below absorbs.
			analyticRequest.tracker = new AppMeasurement(this.getActivity().getApplication());
			if (iTrackPendingPreview != null) {
				/*Set the track preview params*/
				analyticRequest.setTrackPreviewParams(iTrackPendingPreview);
				iTrackPendingPreview  = null;
			}
			String templateName = "o";
			String event = "PlayingSample";
			// Template "o" and the event name "PlayingSample" go with the sample url.
			analyticRequest.setTrackEvent(url, templateName, event);
			FlyteAnalytics.sendTrackingData(analyticRequest);
			Logger.verbose(TAG, "sendSongPreviewAnalytics");
		}
		catch(Exception e)
		{
			
		}
	}

	
	/**
	 * Sets the state of an adapter track from the library and pending download lists
	 * @param onlineLibrarySongs
	 * @param offlineLibrarySongs
	 * @param downloadMap
	 * @param adapterTrack
	 */
	private void decideAlbumAvailabilityChange( List<String> onlineLibrarySongs, List<String> offlineLibrarySongs, Map<String, PendingDownloadSong> downloadMap, NewTrackListAdapter.Track adapterTrack, boolean updateUi) {
		
		// Priority order: offline copy, then a pending download, then the online library, then not
		// bought. For example, a track both offline and still in the pending map is shown as
		// DOWNLOADED.
		if (offlineLibrarySongs.contains(adapterTrack.iId)) {
			//
			// Already downloaded
			//
			adapterTrack.iState = NewTrackListAdapter.Track.TTrackState.DOWNLOADED;
		} else if (downloadMap.containsKey(adapterTrack.iId)) {
			PendingDownloadSong ds = downloadMap.get(adapterTrack.iId);
			// A key mapped to null leaves the row's state unchanged.
			if (ds != null) {
				updateUiAndStartMonitoring(adapterTrack, ds, false);
			}
		} else if (onlineLibrarySongs.contains(adapterTrack.iId)) {
			//
			// Is bought but not downloaded
			//
			adapterTrack.iState = NewTrackListAdapter.Track.TTrackState.NOT_DOWNLOADED;
		} else {
			adapterTrack.iState = NewTrackListAdapter.Track.TTrackState.NOT_BOUGHT;
		}

		// Batch callers pass false and notify once after the loop.
		if(updateUi) iAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Update every song in the listview with the song availability settings
	 */
	public void updateAdapterAllTrackStates() {
		// Re-reads both libraries for every row currently shown and recomputes each row's state.
		List<String> fsnList = getAdapterTrackIds();
		List<String> songsInOnlineLibrary = StorageManager.getOnlineLibrarySongs(fsnList, getActivity());
		List<String> songsInOfflineLibrary = StorageManager.getOfflineLibrarySongs(fsnList, getActivity());
		updateAdapterAllTrackStates(songsInOnlineLibrary, songsInOfflineLibrary);
	}

	
	protected void updateAdapterAllTrackStates(List<String> songsInOnlineLibrary, List<String> songsInOfflineLibrary) {
		// One snapshot of pending downloads is shared by every row in the pass.
		Map<String, PendingDownloadSong> allDPS =  DownloadQueue.instance.getPendingMap();
		
		int itemCount = iAdapter.getCount();
		for(int i = 0; i < itemCount; i++)
		{
			NewTrackListAdapter.Track item = iAdapter.getItem(i);
			decideAlbumAvailabilityChange(songsInOnlineLibrary, songsInOfflineLibrary, allDPS, item, false);
			
		}
		iAdapter.notifyDataSetChanged();
	}
	
	//
	// Download task state has changed, update adapter track (progress) and adapter
	//
	private void updateAdapterTrackDownloadingState(NewTrackListAdapter.Track adapterTrack, PendingDownloadSong pendingSong) {
		// Maps each download status to a row state; RESUMING and STARTING both show as starting,
		// and both error statuses show as an error.
		if (pendingSong.getStatus() == PendingDownloadSong.Status.RESUMING ||
				pendingSong.getStatus() == PendingDownloadSong.Status.STARTING) {
			adapterTrack.iState = NewTrackListAdapter.Track.TTrackState.DOWNLOADING_STARTING;
		} 
		else if (pendingSong.getStatus() == PendingDownloadSong.Status.WAITING) {
			adapterTrack.iState = NewTrackListAdapter.Track.TTrackState.DOWNLOADING_WAITING;
		} 
		else if (pendingSong.getStatus() == PendingDownloadSong.Status.DOWNLOADING) {
			adapterTrack.iState = NewTrackListAdapter.Track.TTrackState.DOWNLOADING_PROGRESS;
		}
		else if (pendingSong.getStatus() == PendingDownloadSong.Status.ERROR_AUTORESUME ||
				pendingSong.getStatus() == PendingDownloadSong.Status.ERROR_NO_AUTORESUME) {
			adapterTrack.iState = NewTrackListAdapter.Track.TTrackState.DOWNLOADING_ERROR;
		} 
		else if (pendingSong.getStatus() == PendingDownloadSong.Status.PAUSED) {
			adapterTrack.iState = NewTrackListAdapter.Track.TTrackState.DOWNLOADING_PAUSED;
		} 
		else if (pendingSong.getStatus() == PendingDownloadSong.Status.DONE) {
			adapterTrack.iState = NewTrackListAdapter.Track.TTrackState.DOWNLOADING_DONE;
		}
		else if (pendingSong.getStatus() == PendingDownloadSong.Status.NOT_STARTED) {
			// State stays unchanged until the download starts
		}

		// Byte counts are copied for every status, including NOT_STARTED, so the progress bar
		// reflects the latest numbers.
		adapterTrack.iBytesDownloaded = pendingSong.getBytesDownloaded();
		adapterTrack.iTotalBytes = pendingSong.getBytesTotal();

	}

	protected void updateUiAndStartMonitoring(NewTrackListAdapter.Track adapterTrack, PendingDownloadSong  pendingSong, boolean updateAdapter) {
		// Row state is set before the song is observed, so the first update callback starts from
		// the current state.
		updateAdapterTrackDownloadingState(adapterTrack, pendingSong);
		if ( updateAdapter ) {
			iAdapter.notifyDataSetChanged();
		}
		// Monitoring starts even when the adapter is not redrawn yet, as during loadData.
		startMonitoringSongDownload(pendingSong);
	}

	//
	// Download has started, start monitoring status
	//
	private void startMonitoringSongDownload(PendingDownloadSong pendingSong) {
		//
		// Remove old observer in case already there
		//
		PendingDownloadSong oldSong = iDownloadMap.get(pendingSong.getFsn());
		if (oldSong != null) {
			stopMonitoringSongDownload(oldSong);
		}

		//
		// Insert new value into map
		//
		pendingSong.addObserver(this);
		// The map and the observer list are changed together; stopMonitoringSongDownload undoes
		// both.
		iDownloadMap.put(pendingSong.getFsn(), pendingSong);
	}

	private void stopMonitoringSongDownload(PendingDownloadSong song) {
		// Looked up by fsn, so the object removed is the one in the map, which may not be the one
		// passed in.
		PendingDownloadSong s = iDownloadMap.get(song.getFsn());
		if (s != null) {
			s.deleteObserver(this);
			iDownloadMap.remove(song.getFsn());
		}
	}

	private void updateAdapterTracksPlayingState(String fsnOfPlayingSong, boolean update) {
		//
		// Update state of playing song and rest of songs in queue
		//
		int c = iAdapter.getCount();
		for (int i=0;i<c;++i) {
			NewTrackListAdapter.Track track = iAdapter.getItem(i);
			if (fsnOfPlayingSong != null && track.iId.equals(fsnOfPlayingSong)) {
				track.iState = NewTrackListAdapter.Track.TTrackState.PLAYING;
			} else if (track.iState == NewTrackListAdapter.Track.TTrackState.PLAYING) {
				// A row that was playing goes back to DOWNLOADED, whatever state it had before it
				// played.
				track.iState = NewTrackListAdapter.Track.TTrackState.DOWNLOADED;
			}
		}
		if (update) {
			iAdapter.notifyDataSetChanged();
		}
	}

	private PlayerSong getCurrentPlayingSongFromPlayerService() {
		PlayerSong playerSong = null;
		// Returns null when the service is not bound yet, when nothing is playing, or when the
		// service throws.
		PlayerService playerService = iPlayerServiceMgr.getService();
		if (playerService != null) {
			try {
				playerSong = playerService.getCurrentPlayingSong();
			} catch (Exception e) {
				playerSong = null;
			}
		}
		return playerSong;
	}

	/*
	 * A monitored download has changed, refresh the progress of its row
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Only PendingDownloadSong objects are observed, through startMonitoringSongDownload, so
		// the cast holds.
		final PendingDownloadSong song = (PendingDownloadSong)observable;
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Observer calls come from the downloader thread, so the row is found and
					// changed on the UI thread; a song no longer in the list is ignored.
					int pos = iAdapter.getPosition(song.getFsn());
					if (pos != -1) {
						NewTrackListAdapter.Track track = iAdapter.getItem(pos);
						updateAdapterTrackDownloadingState(track, song);
						ListView listView = iList;
						if (listView != null) {
							int firstVisibleIndex = listView.getFirstVisiblePosition();
							// ListView children cover only the visible rows, so the position is
							// shifted by the first visible one; for example, row 12 with row 9 at
							// the top is child 3.
							View v = listView.getChildAt(pos - firstVisibleIndex);
							// An off-screen row has no child view; its item state is still updated
							// and is drawn when it scrolls into view.
							if (v != null) {
								// Only that row's progress view is redrawn, instead of notifying
								// the whole adapter on every progress tick.
								iAdapter.updateDownloadProgres(v, pos, false);
							}
						}
					}
				}
			});
		}          
	}

	/**
	 * Linear search by id; returns null when no component track matches.
	 */
	protected Track getTrackFromTrackList(String id) 
	{
		Track track = null;
		for (Track t: iTrackList) {
			if (t.getId().equals(id)) {
				track = t;
				break;
			}
		}
		return track;
	}

	/**
	 * Called from recommendations view to get position of album id cached in adapter
	 * @param id
	 * @return
	 */
	public int getRecommendedAlbumIndex(final String id) {
		// Returns the first matching position in the adapter's album list, or -1 when there is no
		// match or no list.
		int index = -1;
		List<Album> data = iAdapter.getAlbum_list();
		if (data != null) {
			for (int i = 0; i<data.size();i++) {
				if (data.get(i).getId().equals(id)) 
				{
					index = i; 
					break;
				}
			}
		}	
		return index;
	}

	public void showRecommendedAlbums(final List<Album> albums) {
		// Turns recommendations on, replaces the album list and redraws.
		iAdapter.setShowAlbumRecommendation(true);
		iAdapter.setAlbum_list(albums);
		iAdapter.notifyDataSetChanged();
	}

	public void showNoRecommendationsFound() {
		iAdapter.noRecommendationsFound();
		iAdapter.notifyDataSetChanged();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When the fragment is marked not visible to the user, any loading preview is cancelled
		// and a playing one is stopped, as in onPause.
		if(!isVisibleToUser)
		{
			cancelSamplePlayRequest();
			SamplePlayer.stopPlayer();
		}
	}
	
}
