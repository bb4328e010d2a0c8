package com.flipkart.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.adapters.PlayListAdapter;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.Logger;
import com.flipkart.flyte.R;
import com.flipkart.listeners.IntervalTimerObserver;
import com.flipkart.listeners.PlayerObserver;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.observers.PlayerServiceManagerObserver;
import com.flipkart.player.PlayerServiceManager;
import com.flipkart.player.providers.PlayerServiceProvider;
import com.flipkart.service.PlayerService;
import com.flipkart.service.PlayerService.Repeat;
import com.flipkart.service.PlayerService.TPlayerState;
import com.flipkart.storage.StorageId;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.PlayerSong;
import com.flipkart.utils.GlobalStrings;
import com.flipkart.utils.ImageUtils;
import com.flipkart.utils.IntervalTimer;
import com.flipkart.utils.Utils;
import com.omniture.AppMeasurement;
import com.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayerPageFragment extends ListFragment implements OnSeekBarChangeListener,
		IntervalTimerObserver,  PlayerServiceManagerObserver, PlayerServiceProvider {


	/**
	 * Tells playerPagePlayNext whether to advance the service or only refresh the list.
	 */
	public enum TPlayNextReason {
		EReasonNextClick,
		EReasonSongComplete
	}
	private boolean seekStarted = false; // indicator if the user is dragging
											// the seek bar
	private Context iContext; // current activity context
	private TextView currentTrack; // current track name
	private TextView currentAlbum; // current album name
	private TextView currentArtist; // current artiste name
	private TextView currentTime; // elapsed/remaining time
	private SeekBar seekbar; // your good old seek bar
	private Button clearAll; // button to clearQueue player and loadPlaylist
	private ImageButton btnShuffle; // REFACTOR: shuffle button
	private ImageButton btnRepeatNone, btnRepeatAll, btnRepeatTrack; // REFACTOR:
																			// none,
																			// all
																			// and
																			// one
																			// repeat
																			// modes
	private ImageButton controlPlay; // REFACTOR: play image control
	private ImageButton controlBackwrd; // REFACTOR: backward image control
	private ImageButton controlForward; // REFACTOR forward image control
	private LinearLayout llPlayerBanner;
	private Button btLibrary;
	private RelativeLayout rlLibrary;
	private Button btnHidePlayer;
	private TextView tvPlayerBannerMessage;
	private IntervalTimer iTimer; // scheduler to issue one second ticks
	private PlayerServiceManager iServiceMgr; // service manager to connect to
												// the service
	private ImageView playerArt; // REFACTOR: track image (Album art scaled to
									// 100x100)
	private PlayListAdapter adapter;   // player's playlist
	private StorageId iTrackStorageId; // storage ID of current track to allow
										// polling for actual media
	private Bitmap iTrackBitmap; // actual media for the current track
	private String defaultPlaylist = "myPlaylist";  // default place to persist. FIXME: send from fragment activity to cleanup
	private boolean isPlayerInfoHidden = false; // to set and reset the visibility of player info based on the hide player info button
    private PlayerObserver observer; // player observer
    int ERequestCodeFetchFbToken = 0;

    // analytics page parameters
    private static final String PAGE_NAME = "MediaPlayer";
    private static final String PAGE_TYPE = "MediaPlayer";

    /**================================= LISTENERS =================================**/
	/**
	 * Method to handle click on hide player info button, when in portrait mode
	 */
	private OnClickListener hidePlayerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only album, artist and art are hidden. The track name and controls stay visible.
			isPlayerInfoHidden = !isPlayerInfoHidden;
			
			int iVisibility;
			if (isPlayerInfoHidden){
				iVisibility = View.GONE;
				btnHidePlayer.setText(GlobalStrings.show.getStringVal());
			}else{
				iVisibility = View.VISIBLE;
				btnHidePlayer.setText(GlobalStrings.hide.getStringVal());
			}
				
			currentAlbum.setVisibility(iVisibility);
			currentArtist.setVisibility(iVisibility);
			playerArt.setVisibility(iVisibility);
		}
	}; 

    // next button listener class
	private OnClickListener NextClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			playerPagePlayNext(TPlayNextReason.EReasonNextClick);
		}
	};

    // previous button listener
	private OnClickListener PrevClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			playPrev();
		}
	};

    // toggle button click listening method
	private OnClickListener ToggleListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			playerToggle();
		}
	};

    // repeat mode click listener method
	private OnClickListener RepeatClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			repeatToggle();
		}
	};

    // shuffle setting click listener
	private OnClickListener ShuffleClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			shuffle();
		}
	};

    // clear queue click listener
	private OnClickListener CleanClickListener = new OnClickListener() {
		// Clearing must come before saving, so the saved file is emptied too. Saving first would
		// bring the old queue back on the next restore.
		@Override
		public void onClick(View v) {
			clearQueue();
			savePlaylist(defaultPlaylist);
		}
	};


	/**======== METHODS  ============== */
    /**
	 * Method to automatically switch between none, all, or one repeat mode;
	 */
	private void adjustRepeat(final PlayerService.Repeat iRepeatTypeFromService) {
        // based on the received repeat, show the respective ui for repeast
        switch (iRepeatTypeFromService) {
            case TRACK:
                // repeat current track
                btnRepeatNone.setVisibility(View.GONE);
                btnRepeatAll.setVisibility(View.GONE);
                btnRepeatTrack.setVisibility(View.VISIBLE);
                break;

            case ALL:
                // repeat all queue
                btnRepeatNone.setVisibility(View.GONE);
                btnRepeatTrack.setVisibility(View.GONE);
                btnRepeatAll.setVisibility(View.VISIBLE);
                break;

            default:
                // No repeats
                btnRepeatAll.setVisibility(View.GONE);
                btnRepeatTrack.setVisibility(View.GONE);
                btnRepeatNone.setVisibility(View.VISIBLE);
                break;
        }
    }

	/**
	 * method set the player pane to disable mode when no more song in playlsit
	 */
	private void displayNoSongsToPlay() {
        // set the banner text to print no songs to play
		tvPlayerBannerMessage.setText(Messages.getMessageFor(Messages.Types.ADD_SONGS_FROM_LIBRARY));
		// enable library buttons
        rlLibrary.setVisibility(View.VISIBLE);
		// enable message banner pane
        llPlayerBanner.setVisibility(View.VISIBLE);
		// disable all buttons, listener, control
        controlPlay.setEnabled(false);
		controlForward.setEnabled(false);
		controlBackwrd.setEnabled(false);
		btnShuffle.setEnabled(false);
        btnRepeatAll.setEnabled(false);
        btnRepeatNone.setEnabled(false);
        btnRepeatTrack.setEnabled(false);
		clearAll.setEnabled(false);
		seekbar.setEnabled(false);
	}

	// REFACTOR: to change the name
	private void loadPlaylist(String fileToReadFrom, boolean replace, boolean clearPlayer) {
        // list of songs in the file
		List<String> songs = new ArrayList<String>();
		String iSongPath;
		String iMessage;
		long iStart, iEnd;
		
		// try from the internal storage
		BufferedReader buffer = null;
		try {
			// prepare a buffer to read from the file
			buffer = new BufferedReader(new InputStreamReader(
					getActivity().openFileInput(fileToReadFrom)));

			// read from the file
			String line = null;
			iStart = System.currentTimeMillis();  // timer start
			
			while ((line = buffer.readLine()) != null) {
                iSongPath = line;
				songs.add(iSongPath);
			}
			
			iEnd = System.currentTimeMillis(); // timer stop
			
			iMessage = String.format(Locale.US, "%d mSeconds taken to load %d lines", (iEnd - iStart), songs.size());
			// print log timing
			Logger.verbose("PlayerPageActivity::loadPlaylist", iMessage);
			
			iStart = System.currentTimeMillis();
			
			// Convert the strings to PlayerSong(s)
			List<PlayerSong> playerSongs = StorageManager.getPlayerSongsByFilePath(songs, iContext);
			iEnd = System.currentTimeMillis(); // timer end
			// log timing
			iMessage = String.format(Locale.US, "%d mSeconds taken to load %d Player Songs", (iEnd - iStart), playerSongs.size());
			Logger.verbose("PlayerPageActivity::loadPlaylist", iMessage);
			
			// If the service is not connected, the songs just read are dropped.
			PlayerService service = iServiceMgr.getService();
			if (service != null) {  // is service valid? 
				service.enqueueList(playerSongs, false);
			}
			
			iMessage = String.format(Locale.US, "Imported %d songs into the player", playerSongs.size());
			Logger.verbose("PlayerPageActivity::loadPlaylist", iMessage);
			
		} catch (Exception ex) {
            String strError = (ex != null && ex.toString() != null)?ex.toString(): "Unknown error";
			iMessage = String.format("Error loading playlist [%s]", strError);
			Logger.debug("PlayerPageActivity::loadPlaylist", iMessage);
		} finally {
			if (buffer != null) {
				try {
					buffer.close();
				} catch (Exception e) {
				}
			}
		}
	}

    public static PlayerPageFragment newInstance() {
        PlayerPageFragment fragment = new PlayerPageFragment();
        return fragment;
    }

	private void playPrev() {
        // gte the service and if it is not null play previous of the current queue
        PlayerService iService = iServiceMgr.getService();
        if(iService != null){
            iService.playPrev();
        }

        // notify the list adpater avbout the change for it to update the ui according to the current playing song
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

    /**
     * This method helps to play the next track when the track completes or next is clicked.
     * @param eReason reason for moving to the next track.
     */
	private void playerPagePlayNext(TPlayNextReason eReason) {
        // get the service
        PlayerService iService = iServiceMgr.getService();

        // call the player's play next if the service is not null
		if (iService != null) {
			// A completed song needs no service call here, only an adapter refresh so the list
			// follows the new current track.
			if (eReason == TPlayNextReason.EReasonNextClick) {
				iService.servicePlayNext();
			} else if (eReason == TPlayNextReason.EReasonSongComplete) {
				// nothing to do when the song completes
			}
		}

        // notify the listeners that data set has changed which will enable them to update the view according to playing song
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Method to handle play and pause
	 */
	private void playerToggle() {
        // get the service
        PlayerService iService = iServiceMgr.getService();

        // play/pause the service if the service is valid
		if (iService != null) {
            // toggle only when there are songs in the queue
			if (iService.getQueue() != null &&
					iService.getQueue().size() > 0) {
				if (FlyteMainPage.state == TPlayerState.EStatePaused) {
					boolean success = iService.toggle();
					controlPlay.setImageResource(R.drawable.control_pause);
					if (success)
						FlyteMainPage.state = TPlayerState.EStatePlaying;
				} else {
					boolean success = iService.toggle();
					controlPlay.setImageResource(R.drawable.control_play);
					if (success)
						FlyteMainPage.state = TPlayerState.EStatePaused;
				}

                // persist then in file so that when the state is restored properly from the previous state.
				savePlaylist(defaultPlaylist);  // Persist state
			} else {
				// With an empty queue there is nothing to toggle, so the player is switched to the
				// add-songs view instead.
				displayNoSongsToPlay();
			}
		} else {
			Toast.makeText(iContext, Messages.getMessageFor(Messages.Types.PLAY_ERROR), Toast.LENGTH_SHORT).show();
		}

	}

    /**
     * Starts the display update timer, restores the saved playlist if the queue is empty and sets up the list adapter.
     * @param iService {@link com.flipkart.service.PlayerService}
     */
	private void postServiceConnected(PlayerService iService) {
		// initialize the timer
        iTimer = new IntervalTimer(this);

        // post timeout with interval
		iTimer.start(1, 0);

        // restore the persisted playlist when the service queue is empty
		if (iService != null) {
			// The saved playlist is restored only into an empty queue, so reconnecting with songs
			// already queued does not add them a second time.
			if (iService.getQueue() != null && iService.getQueue().size() == 0) {
				loadPlaylist(defaultPlaylist, false, false);   // default place to persist. FIXME: send from fragment activity to cleanup
			}
		}
        List<PlayerSong> iSongs = null;
        if (iService != null) {
            iSongs = iService.getQueue();
        }

		if (iSongs == null) {
            iSongs = new ArrayList<PlayerSong>();
		}
		
		// Handle the case of no songs to play
		if (iSongs.size() == 0) {
			displayNoSongsToPlay();	
		}
		
		// set up a list adapter to show the current track
		adapter = new PlayListAdapter(iContext, R.layout.player_track_row, iSongs, this);
		setListAdapter(adapter);
	}


	/**
	 * show blank track info
	 */
	private void resetPlayerMetaSection() {
        // set default placeholder for the player view when the meta data is not found.
		currentTrack.setText("");
		currentAlbum.setText("");
		currentArtist.setText("");
		// TODO change to Placeholders
		playerArt.setImageResource(R.drawable.placeholder100);
	}

	/**
	 * helps to save the list internally to be loaded on the restart of the application.
	 * @param sFilename - name of the file in the internal storage.
	 */
	// REFACTOR: to change the name
	private void savePlaylist(String sFilename) {
        // get the playerservice from the service manager
		PlayerService iService = iServiceMgr.getService();
        // check to ensure if the service is not null
		if (iService != null) {
			// convert the queue to player songs
			List<PlayerSong> iSongs = StorageManager.convertToPlayerSongs(iService.getQueue(), iContext);
            // save the current line separator
			String iLineSeparator = System.getProperty("line.separator");
			
			// Save this to the file system using Openfileoutput method
			try {
                // open the file for writing the fullqualified path of the songs.
				FileOutputStream oFS = getActivity().openFileOutput(sFilename, Context.MODE_PRIVATE);
                // save all the songs onto the file.
				for (int iIndex = 0; iIndex < iSongs.size(); ++iIndex) {
					String iPath = iSongs.get(iIndex).getFilePath();
					oFS.write(String.format("%s%s",iPath, iLineSeparator).getBytes());
				}

                // close the file output stream
				oFS.close();
			} catch (Exception e) {
				Logger.debug("PlayerPageActivity::savePlaylist", String.format("Error saving playlist [%s]", e.toString()));
			}
		}
	}

	/**
	 * Runs on every timer tick via offerTimerEvent. It re-reads the player state from the service
	 * each time, so any value playerToggle wrote into FlyteMainPage.state is corrected on the next
	 * tick.
	 */
	private void updateDisplay() {
        // get playerservice to perform the logic
		PlayerService iService = iServiceMgr.getService();

        // is service valid?
		if (iService != null) {
            // get the latest state of the player and set it to the global variable, instead of getting the state every time from service.
			FlyteMainPage.state = iService.getState();
            // set the play symbol
			if (FlyteMainPage.state == TPlayerState.EStatePlaying)
				controlPlay.setImageResource(R.drawable.control_pause);
			else
				controlPlay.setImageResource(R.drawable.control_play);

            // show repeat type according the setting from the service
            adjustRepeat(iService.getRepeat());

			// set duration given to player service
			{
				long timeRemaining = iService.getCurrentDuration();

				long timeTotal = iService.getTotalDuration();
				// set this in the seek bar
				/**TODO: Fix max, progress and secondaryProgress limit if time exceeds MAX value. */
				seekbar.setMax((int)timeTotal);
                // set buffering bar
				seekbar.setSecondaryProgress((int)timeTotal);
                // update the progress to seekbar unless the user is dragging it
				if (!seekStarted) {

					seekbar.setProgress((int)timeRemaining);

					// draw time counters
					currentTime.setText(Utils.makeTime(timeRemaining));
				}
			}

            // if queue is empty, cllear out the player view and show addign song view to the user.
			if (iService.getQueue() != null && iService.getQueue().size() == 0) {
				displayNoSongsToPlay();
			}

			// set up the track info
			try {
                // set the song title
				currentTrack.setText(iService.getCurrentSongTitle());
                // set the title album info
				currentAlbum.setText(iService.getCurrentAlbum());

                // set the artist(s)
				if (iService.getCurrentArtists().size() > 0)
					currentArtist.setText((CharSequence) iService.getCurrentArtists().get(0));  // todo display all artitence maybe seperated by ,
				else
					currentArtist.setText("");

				// handle bitmap
				PlayerSong playerSong = iService.getCurrentSong();
				
				// change to next bitmap if storage Id's do not match
				if (iTrackStorageId == null || ! StorageManager.areStorageIdsEqual(iTrackStorageId, playerSong.getStorageId())) {
					iTrackStorageId = playerSong.getStorageId();
					String bitmapPath = StorageManager.getBitmapPathByPlayerSong(playerSong, iContext);
					if (bitmapPath != null) {
						// todo set this size based on device resolution
						iTrackBitmap = ImageUtils.decodeSampledBitmapFromFile(bitmapPath, 100, 100);
					} else {
						iTrackBitmap = null;
					}
				}
				// in any case display the bitmap
				if (iTrackBitmap == null) {
					playerArt.setImageResource(R.drawable.placeholder100);
				} else {
					playerArt.setImageBitmap(iTrackBitmap);
				}
			} catch (Exception ex){
				resetPlayerMetaSection();

			}
		}
	}

	protected void clearQueue() {

		PlayerService mService = iServiceMgr.getService();
		
		if (mService != null)
			mService.clearQueue();

		// The adapter is emptied even when the service is not connected, so the list and the
		// no-songs view always agree.
		if (adapter != null) {
			adapter.clear();
			adapter.notifyDataSetChanged();
		}

		displayNoSongsToPlay();

	}

	@Override
	public PlayerService getPlayerService() {
		// Returns null until the service has connected.
		return iServiceMgr.getService();
	}


	@Override
	public void offerTimerEvent(TIntervalTimerEvent eEvent, String sMessage) {
		Activity activity = getActivity();
		if (activity != null) {
			// Views may only be touched on the UI thread, so the refresh is posted there. Once the
			// fragment is detached getActivity() is null and the tick is dropped.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateDisplay();
				}
			});
		}
	}

	@Override
	public void offerTimerError(TIntervalTimerError eError, String sError) {
		// Ignore this message
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// check whether activity has implemented PlayerObserver
		try {
			// The host activity must implement PlayerObserver. The library button relies on it to
			// switch views.
			observer = (PlayerObserver) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement PlayerObserver");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set the storage Id and bitmap null
		iTrackStorageId = null;
		iTrackBitmap = null;
		
		// getActivity() is not null here because onCreate runs after onAttach. The service manager
		// reports its connection back through offerPlayerServiceManagerEvent.
		iContext = getActivity();  // iContext is the hosting activity
		iServiceMgr = new PlayerServiceManager(iContext, this);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.player_page, container, false);

		controlPlay = (ImageButton) layout.findViewById(R.id.control_play);
		controlBackwrd = (ImageButton) layout.findViewById(R.id.control_backward);
		controlForward = (ImageButton) layout.findViewById(R.id.control_forward);

		seekbar = (SeekBar) layout.findViewById(R.id.seek);
		playerArt = (ImageView) layout.findViewById(R.id.image_art100x100);
		currentTrack = (TextView) layout.findViewById(R.id.txt_track_name);
		currentAlbum = (TextView) layout.findViewById(R.id.txt_album_name);
		currentArtist = (TextView) layout.findViewById(R.id.txt_artiste_name);
		currentTime = (TextView) layout.findViewById(R.id.txt_timer);

		// attach listeners
		controlPlay.setOnClickListener(ToggleListener);
		controlBackwrd.setOnClickListener(PrevClickListener);
		controlForward.setOnClickListener(NextClickListener);
		seekbar.setOnSeekBarChangeListener(this);
		
		clearAll = (Button) layout.findViewById(R.id.btn_cleanall);
		clearAll.setOnClickListener(CleanClickListener);

		btnShuffle = (ImageButton) layout.findViewById(R.id.control_shuffle);
		btnShuffle.setOnClickListener(ShuffleClickListener);

		btnRepeatNone = (ImageButton) layout.findViewById(R.id.control_repeat);
		btnRepeatNone.setOnClickListener(RepeatClickListener);
		// The initial visibility matches the no-repeat mode until the first tick applies the mode
		// from the service.
		btnRepeatNone.setVisibility(View.VISIBLE);

		btnRepeatAll = (ImageButton) layout.findViewById(R.id.control_repeat_all);
		btnRepeatAll.setOnClickListener(RepeatClickListener);
		btnRepeatAll.setVisibility(View.GONE);
		
		btnRepeatTrack = (ImageButton) layout.findViewById(R.id.control_repeat_track);
		btnRepeatTrack.setOnClickListener(RepeatClickListener);
		btnRepeatTrack.setVisibility(View.GONE);

		btnHidePlayer = (Button) layout.findViewById(R.id.control_hide_player);
		btnHidePlayer.setOnClickListener(hidePlayerListener);


		btnRepeatTrack.setVisibility(View.GONE);

		btnHidePlayer = (Button) layout.findViewById(R.id.control_hide_player);
		btnHidePlayer.setOnClickListener(hidePlayerListener);
		
		// player banner
		llPlayerBanner = (LinearLayout) layout.findViewById(R.id.ll_player_banner);
		// The banner and library pane stay hidden until displayNoSongsToPlay shows them.
		llPlayerBanner.setVisibility(View.GONE);
		
		tvPlayerBannerMessage = (TextView) layout.findViewById(R.id.tv_player_message_banner);
		
		// library layout
		rlLibrary = (RelativeLayout) layout.findViewById(R.id.rl_library);
		rlLibrary.setVisibility(View.GONE);
		// library button
		btLibrary = (Button) layout.findViewById(R.id.btn_library);
		btLibrary.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				observer.switchToLibrary();
			}
		});
		FlyteMainPage.instance.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		return layout;
	}

	@Override
	public void onDestroy() {
		// release the service
		iServiceMgr.onDestroy();

		super.onDestroy();
	}


	@Override
	public void onPause() {
		// The playlist is saved before the service manager is paused, because savePlaylist reads
		// the queue through the service.
		super.onPause();
		// for backup

		savePlaylist(defaultPlaylist); // default playlist name

		// release the service on pause

		iServiceMgr.onPause();

		// stop the timer
		if (iTimer != null) {
			iTimer.stop();
			iTimer = null;
		}

	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
		// draw elapsed or remaining time using the new value
		currentTime.setText(Utils.makeTime(progress));
	}

	@Override
	public void onResume() {
		FlyteMainPage.instance.setHeader(3);
		Logger.verbose("PlayerPageActivity::onResume", "Pos 1");

		FlyteMainPage.setTitle(GlobalStrings.player.getStringVal());
		iServiceMgr.onResume();
		
		// tracking
		try {
			AnalyticsRequest request = new AnalyticsRequest();
			
			request.tracker = new AppMeasurement(getActivity().getApplication()); 
			request.setPageParams(PAGE_NAME, PAGE_TYPE);
			request.setTrackPageView();
			
			FlyteAnalytics.sendTrackingData(request);
		}
		catch(Exception e) {
			
		}
		super.onResume();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// receive notification that dragging has started
		seekStarted = true;
	}

	/**
	 * Seeking happens once, on release, not on every drag step. seekStarted is cleared afterwards
	 * so ticks resume updating the bar.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// receive notification that dragging has completed
		PlayerService iService = iServiceMgr.getService();
		
		if (iService != null)
			iService.seek(seekBar.getProgress());

		seekStarted = false;
	}

	protected void repeatToggle() {
		PlayerService iService = iServiceMgr.getService();

		if (iService != null) {
			Repeat eRepeat = iService.toggleRepeat();
			adjustRepeat(eRepeat);
		}
	}

	protected void shuffle() {
		PlayerService iService = iServiceMgr.getService();

		if (iService != null)
			iService.toggleShuffle();

		// Shuffling changes the play order, so the list is redrawn.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}


	@Override
	public void offerPlayerServiceManagerEvent(
			final TPlayerServiceManagerEvent eEvent) {

		// Only the connected event is handled. Other manager events are ignored.
		switch (eEvent) {
		case EEventConnected:  // representing that the service has connected
			// service has been posted, complete loading the serivce.
			postServiceConnected(iServiceMgr.getService());
			break;
		}
	}
	
	
}
