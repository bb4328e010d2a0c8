/*
 * Adapter that fills a scrolling list of music tracks, one row per Track, showing title, artist,
 * album, duration and rating plus a control chosen by the track's state: a buy/free/not-available
 * button, a download button, a download progress indicator, a play button or a stop button. Clicks
 * on these controls go to internal View.OnClickListeners, which read the row position from the
 * clicked view's tag and pass it, with this adapter, to listener interfaces the caller registers
 * through the setters. The last row, when there is more than one item, also serves as a footer
 * that shows album recommendations from album_list, a recommendation status message, or a loading
 * row while more results are pending. getView reads album_list and the flags set through the
 * setters, so the caller sets them before the rows are bound; album_list must be set before
 * showAlbumRecommendation is turned on.
 */
package com.flipkart.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.Album;
import com.flipkart.flyte.R;
import com.flipkart.fragments.adapters.SearchListArrayAdapter;
import com.flipkart.listeners.onDownloadClickListener;
import com.flipkart.listeners.onEndOfListListener;
import com.flipkart.listeners.onHomePageClickListener;
import com.flipkart.listeners.onNewPurchaseClickListener;
import com.flipkart.listeners.onNewSampleClickListener;
import com.flipkart.listeners.onPauseResumeClickListener;
import com.flipkart.listeners.onPlayClickListener;
import com.flipkart.listeners.onStopSongClickListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.DrawableBackgroudDownloader;
import com.flipkart.utils.FkDialogHelper;
import com.flipkart.utils.GlobalStrings;
import com.flipkart.utils.SamplePlayer;
import com.flipkart.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are built from the nested Track type, and each row's ViewHolder is stored as the inflated
 * row's tag.
 */
public class NewTrackListAdapter extends SearchListArrayAdapter<NewTrackListAdapter.Track> {

	// This will contain the list of items being used by this adapter
	private List<Track> items;
	/**
	 * Loaded once in the constructor and shown in recommendation tiles while their album art is
	 * fetched.
	 */
	private Drawable placeHolder;
	/**
	 * Recommended albums, null until setAlbum_list is called; getView places up to the first four
	 * of them by count, and onAlbumClickListener searches it by title.
	 */
	private List<Album> album_list;
	/**
	 * Kept for resource colors and the rotate animation used by updateDownloadProgres.
	 */
	private Context context;

	private onDownloadClickListener iDownloadClickListener;
	private onPauseResumeClickListener iPauseResumeClickListener;
	private onPlayClickListener iPlayClickListener;
	private onStopSongClickListener iStopSongClickListener;
	/**
	 * Called from getView each time the last row is bound while hasMoreResults is true, so a
	 * rebind of that row can call it again.
	 */
	private onEndOfListListener listener = null;
	private onHomePageClickListener homePageClickListener;
	private onNewPurchaseClickListener purchaseClickListener = null;

	private onNewSampleClickListener sampleClickListener = null;

	/**
	 * When true, the last row shows recommendation tiles instead of the status message.
	 */
	private boolean showAlbumRecommendation = false;
    /**
     * One-way flag set by noRecommendationsFound; it switches the status text from the loading
     * message to the empty message.
     */
    private boolean noRecommendationFound = false;
    /**
     * Starts true, so the recommendation status view stays hidden until the caller clears this
     * flag.
     */
    private boolean doNotShowRecommendation=true;
	
	/**
	 * Mutable record for one list row; iState alone chooses which action controls getView shows.
	 */
	public static class Track {
		public String iId;
		public String iTitle;
		public List<String> iArtists;
		public String iAlbum;
		public String iSampleHref;
		public int iDuration; // in sec
		public TTrackState iState;
		/**
		 * iTotalBytes and iBytesDownloaded give the percentage in updateDownloadProgres; a total
		 * of zero shows 0%.
		 */
		public int iTotalBytes;
		public int iBytesDownloaded;
		public String iCost;
		public boolean isFree;
		public boolean isAvailable;
		public float iUgcRating;
		
		/**
		 * DOWNLOADING_STARTING, PROGRESS, PAUSED, WAITING, ERROR and DONE all go through
		 * updateDownloadProgres in getView; DOWNLOADING_DONE hides the indicator and leaves the
		 * row without a click action.
		 */
		public static enum TTrackState {
			NOT_BOUGHT, 
			DOWNLOADING_STARTING,
			DOWNLOADING_PROGRESS,
			DOWNLOADING_PAUSED,
			DOWNLOADING_WAITING,
			DOWNLOADING_ERROR,
			DOWNLOADING_DONE,
			DOWNLOADED,
			NOT_DOWNLOADED,
			PLAYING;			
		}
		
		public Track() {
			// A fresh Track has an empty artist list, so getView's size check shows a blank artist
			// rather than reading index 0.
			iArtists = new ArrayList<String>();
		}

		public String getDurationString() {
			// Seconds are turned into milliseconds for Utils.makeTime; for example 215 seconds is
			// passed as 215000.
			return Utils.makeTime(iDuration * 1000);
		}
	}

	public NewTrackListAdapter(Context context, int rowLayoutResourceId,
			List<Track> songs) {
		super(context, rowLayoutResourceId, songs);
		// getView reads rows through this list, while getPosition and updateDownloadProgres go
		// through the superclass getCount and getItem, so both are expected to see the same songs.
		items = songs;

		placeHolder = context.getResources().getDrawable(
				R.drawable.placeholder100);
		this.context = context;
	}

	/**
	 * Chooses the album image, or its error image when the album has none, at the device-scaled
	 * size for 80, and loads it in the background with the placeholder. When no URL comes back,
	 * the ImageView is left as it was.
	 */
	private void setImageView(ImageView imageView, Album album) {

		String imgUrl = null;
		if (album.isHasImage()) {
			imgUrl = album.getImg(appSettings.instance.getResolutionByDevice(80));
		} else {
			imgUrl = album.getErrorImg(appSettings.instance.getResolutionByDevice(80));

		}
		if (imgUrl != null) {
			DrawableBackgroudDownloader.instance.loadDrawable(imgUrl, imageView, placeHolder);

		}
	}
	
	/**
	 * Fills the full-width recommendation tile. The click handler later finds the album again by
	 * the title text written here.
	 */
	private void setLongLayout(RelativeLayout view,Album album)
	{
		view.setOnClickListener(onAlbumClickListener);
		ImageView albumArt = (ImageView) view
				.findViewById(R.id.recommendation_album_image_art100x100_long);
		setImageView(albumArt, album);

		TextView color = (TextView) view
				.findViewById(R.id.recommendation_album_name);
		color.setText(album.getTitle());

		TextView size = (TextView) view
				.findViewById(R.id.recommendation_album_artiste_name_long);
		size.setText(album.getArtist());
	}
	
	/**
	 * Same as setLongLayout but for a half-width tile, whose image and artist views have the
	 * _short ids.
	 */
	private void setSmallLayout(RelativeLayout view,Album album)
	{
		view.setOnClickListener(onAlbumClickListener);
		ImageView albumArt = (ImageView) view
				.findViewById(R.id.recommendation_album_image_art100x100_short);

		setImageView(albumArt, album);

		TextView color = (TextView) view
				.findViewById(R.id.recommendation_album_name);
		color.setText(album.getTitle());

		TextView size = (TextView) view
				.findViewById(R.id.recommendation_album_artiste_name_short);
		size.setText(album.getArtist());
		
	}

	/**
	 * @return the album_list
	 */
	public List<Album> getAlbum_list() {
		return album_list;
	}

	/**
	 * Linear scan that returns the first row whose id equals the given one, or -1. Rows with a
	 * null id are skipped, and a null argument never matches; for ids [a, b, b], "b" gives 1.
	 */
	public int getPosition(String id) {
		int size = getCount();
		for (int i = 0; i < size; i++) {
			if (this.getItem(i).iId != null && this.getItem(i).iId.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Binds one row. All state controls are hidden first, the branch for the track's state then
	 * shows and wires its own controls, and finally the footer is handled if this is the last row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Create a new view to build the listview from a single row
		ViewHolder holder;

		if (convertView == null) {
			// The row is inflated without a parent, and its views are looked up once and cached in
			// a ViewHolder kept as the row's tag.
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.buy_download_track_row, null);

			holder = new ViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.buy_track_title);
			holder.artist = (TextView) convertView
					.findViewById(R.id.buy_track_artists);
			holder.album = (TextView) convertView
					.findViewById(R.id.buy_track_album);
			holder.actionBtn = (TextView) convertView
					.findViewById(R.id.button_buy);
			holder.rowWrap = (RelativeLayout) convertView
					.findViewById(R.id.buy_track_row_wrap);
			holder.rowSelected = (LinearLayout) convertView
					.findViewById(R.id.active_selection);
			holder.duration = (TextView) convertView
					.findViewById(R.id.buy_track_length);

			holder.iDownloadProgressView = (RelativeLayout) convertView
					.findViewById(R.id.button_progress_download);
			// The state-specific progress texts and images are children of the single progress
			// container, so they are looked up inside it.
			holder.iDownloadProgressText = (TextView) holder.iDownloadProgressView
					.findViewById(R.id.txt_view_progress_download);
			holder.iDownloadImage = (ImageView) holder.iDownloadProgressView
					.findViewById(R.id.img_view_progress_download);
			holder.iDownloadPausedProgressText = (TextView) holder.iDownloadProgressView
					.findViewById(R.id.txt_view_progress_download_paused);
			holder.iDownloadPausedImage = (ImageView) holder.iDownloadProgressView
					.findViewById(R.id.img_view_progress_download_paused);
			holder.iDownloadErrorProgressText = (TextView) holder.iDownloadProgressView
					.findViewById(R.id.txt_view_progress_download_error);
			holder.iDownloadErrorImage = (ImageView) holder.iDownloadProgressView
					.findViewById(R.id.img_view_progress_download_error);
			holder.iDownloadWaitingProgressText = (TextView) holder.iDownloadProgressView
					.findViewById(R.id.txt_view_progress_download_waiting);
			holder.iDownloadWaitingImage = (ImageView) holder.iDownloadProgressView
					.findViewById(R.id.img_view_progress_download_waiting);

			holder.iDownloadBtnView = (ImageView) convertView
					.findViewById(R.id.button_download);
			holder.iStopSongPlayView = (TextView) convertView
					.findViewById(R.id.button_stopplay);
			holder.iPlayView = (TextView) convertView
					.findViewById(R.id.button_play);
			holder.iSamplePlayView = (LinearLayout) convertView
					.findViewById(R.id.ic_speaker);
			holder.previewHolder = (RelativeLayout) convertView
					.findViewById(R.id.buy_track_row_preview);
			holder.rating = (RatingBar) convertView
					.findViewById(R.id.track_ratings);
			holder.listLoadingView = (LinearLayout) convertView
					.findViewById(R.id.loading_list);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.recommendationalbum);
			holder.recommendationLoadingView=(LinearLayout) convertView.findViewById(R.id.recommendation_loading);
			convertView.setTag(holder);
		} else
		{
			// A recycled row may have been the last row before, so the recommendation block is
			// hidden here and shown again only on the last row.
			holder = (ViewHolder) convertView.getTag();
			holder.layout.setVisibility(View.GONE);
		}

		// Every state control starts hidden. Without this reset, a recycled row would keep the
		// buttons of the track it showed before.
		holder.actionBtn.setVisibility(View.GONE);
		holder.iDownloadProgressView.setVisibility(View.GONE);
		holder.iDownloadBtnView.setVisibility(View.GONE);
		holder.iPlayView.setVisibility(View.GONE);
		holder.iStopSongPlayView.setVisibility(View.GONE);
		holder.iSamplePlayView.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the duration's space in the layout; only the NOT_BOUGHT
		// branch makes it visible.
		holder.duration.setVisibility(View.INVISIBLE);
		holder.rating.setVisibility(View.GONE);

		Track song = items.get(position);

		if (song != null) {
			if (holder.title != null && song.iTitle != null) {
				holder.title.setText(Utils.titleCase(song.iTitle));
			} else {
				holder.title.setText("");
			}

			// Only the first artist is shown.
			if (holder.artist != null && song.iArtists != null
					&& song.iArtists.size() != 0) {
				holder.artist.setText(Utils.titleCase(song.iArtists.get(0)));
			} else {
				holder.artist.setText("");
			}

			if (holder.album != null && song.iAlbum != null
					&& song.iAlbum.length() > 0) {
				holder.album.setText(Utils.titleCase(song.iAlbum));
			} else {
				holder.album.setText("");
			}

			// The text is set for any state, but the duration is only made visible in the
			// NOT_BOUGHT branch. A zero length, shown as "00:00", leaves it blank.
			if (holder.duration != null
					&& song.getDurationString().compareToIgnoreCase("00:00") != 0) {
				holder.duration.setText(song.getDurationString());
			} else if (holder.duration != null) {
				holder.duration.setText("");
			}

			holder.rating.setEnabled(true);
			if (holder.rating != null)
				holder.rating.setRating(song.iUgcRating);

			// Each in-progress download state shares one path. Tapping the row sends pause/resume
			// for every state but DOWNLOADING_DONE, which clears the row's click action.
			if (song.iState == Track.TTrackState.DOWNLOADING_PROGRESS
					|| song.iState == Track.TTrackState.DOWNLOADING_PAUSED
					|| song.iState == Track.TTrackState.DOWNLOADING_ERROR
					|| song.iState == Track.TTrackState.DOWNLOADING_STARTING
					|| song.iState == Track.TTrackState.DOWNLOADING_WAITING
					|| song.iState == Track.TTrackState.DOWNLOADING_DONE) {

				// convertView already carries the holder as its tag, which updateDownloadProgres
				// reads back.
				updateDownloadProgres(convertView, position, true);
				updateSamplePlayView(holder, position, song.iId);

				if (song.iState != Track.TTrackState.DOWNLOADING_DONE) {
					holder.rowWrap.setTag(Integer.valueOf(position));
					holder.rowWrap
							.setOnClickListener(_iPauseResumeClickListener);
				} else {
					holder.rowWrap.setOnClickListener(null);
				}

			} else if (song.iState == Track.TTrackState.DOWNLOADED) {
				// A downloaded track can be played from either the play button or a tap on the
				// row, and both use the same position tag.
				holder.iPlayView.setVisibility(View.VISIBLE);
				holder.iPlayView.setTag(Integer.valueOf(position));
				holder.iPlayView.setOnClickListener(_iPlayClickListener);

				updateSamplePlayView(holder, position, song.iId);
				holder.rowWrap.setTag(Integer.valueOf(position));
				holder.rowWrap.setOnClickListener(_iPlayClickListener);

			} else if (song.iState == Track.TTrackState.PLAYING) {
				// While a track plays, the stop button, the speaker view and the row itself all
				// send stop.
				holder.iStopSongPlayView.setVisibility(View.VISIBLE);
				holder.iStopSongPlayView.setTag(Integer.valueOf(position));
				holder.iStopSongPlayView.setOnClickListener(_iStopSongClickListener);

				holder.iSamplePlayView.setVisibility(View.VISIBLE);
				holder.iSamplePlayView.setTag(Integer.valueOf(position));
				holder.iSamplePlayView.setOnClickListener(_iStopSongClickListener);

				holder.rowWrap.setTag(Integer.valueOf(position));
				holder.rowWrap.setOnClickListener(_iStopSongClickListener);

			} else if (song.iState == Track.TTrackState.NOT_BOUGHT) {
				// Label order: free first, then no cost (blank and not clickable), then not
				// available, then the price. For example, isFree false, iCost "rs 10" and
				// isAvailable true gives the title-cased cost and a purchase click for this
				// position.
				holder.actionBtn.setVisibility(View.VISIBLE);
				holder.duration.setVisibility(View.VISIBLE);
				holder.rating.setVisibility(View.VISIBLE);
				
				holder.actionBtn.setClickable(true);

				if (song.isFree == true) {
					holder.actionBtn.setText(GlobalStrings.free.getStringVal());
					holder.actionBtn.setOnClickListener(purchaseListener);
					holder.actionBtn.setTag(Integer.valueOf(position));
					holder.actionBtn.setClickable(true);
				} else {
					if (song.iCost != null) {
						if (song.isAvailable == false) {
							holder.actionBtn.setText(GlobalStrings.notAvailable.getStringVal());
							// notAvailableListener does not read the tag, so no position is stored
							// on the button here.
							holder.actionBtn.setOnClickListener(notAvailableListener);
							holder.actionBtn.setClickable(true);
						} else {
							holder.actionBtn
									.setText(Utils.titleCase(song.iCost));
							holder.actionBtn
									.setOnClickListener(purchaseListener);
							holder.actionBtn.setTag(Integer.valueOf(position));
							holder.actionBtn.setClickable(true);
						}
					} else {
						holder.artist.setText("N/A");
						
						holder.actionBtn.setText("");
						holder.actionBtn.setClickable(false);
					}
				}

				updateSamplePlayView(holder, position, song.iId);
				// For unbought tracks a tap on the row starts or stops the sample through
				// sampleListener.
				holder.rowWrap.setOnClickListener(sampleListener);
				holder.rowWrap.setTag(Integer.valueOf(position));
				
			} else if (song.iState == Track.TTrackState.NOT_DOWNLOADED) {
				// The download button and the row both send the download request for this
				// position.
				holder.iDownloadBtnView.setVisibility(View.VISIBLE);
				holder.iDownloadBtnView.setTag(Integer.valueOf(position));
				holder.iDownloadBtnView
						.setOnClickListener(_iDownloadListener);
				
				updateSamplePlayView(holder, position, song.iId);
				holder.rowWrap.setTag(Integer.valueOf(position));
				holder.rowWrap.setOnClickListener(_iDownloadListener);
				
			}
		}
		
		// Only the last row of a list with at least two items acts as the footer; with ten items
		// that is position 9, and a single-item list never shows it.
		if (items.size() > 1 && position == items.size() - 1) {
			if (showAlbumRecommendation) {

				holder.recommendationLoadingView.setVisibility(View.GONE);
				holder.layout.setVisibility(View.VISIBLE);

				// All three tile groups are hidden first, so each case below shows only the ones
				// it fills.
				holder.layout.findViewById(R.id.recommendationLong).setVisibility(View.GONE);
				holder.layout.findViewById(R.id.recommendationTwo).setVisibility(View.GONE);
				holder.layout.findViewById(R.id.recommendationFour).setVisibility(View.GONE);
				// Layout by album count: 1 gives one long tile, 2 gives one pair of short tiles, 3
				// gives a long tile plus a pair, and anything else uses the first four albums in
				// two pairs. Backgrounds alternate between the light and dark recommendation
				// colors.
				switch (album_list.size()) {
				case 1: {

					Album a = album_list.get(0);
					RelativeLayout view1 = (RelativeLayout) holder.layout
							.findViewById(R.id.recommendationLong);
					view1.setBackgroundColor(context.getResources().getColor(R.color.track_reco_light));
					setLongLayout(view1, a);
					view1.setVisibility(View.VISIBLE);

				}
					break;

				case 2: {

					LinearLayout l1 = (LinearLayout) holder.layout
							.findViewById(R.id.recommendationTwo);
					RelativeLayout view1 = (RelativeLayout) l1
							.findViewById(R.id.recommendationShort_1);
					view1.setBackgroundColor(context.getResources().getColor(R.color.track_reco_light));
					setSmallLayout(view1, album_list.get(0));
					RelativeLayout view2 = (RelativeLayout) l1
							.findViewById(R.id.recommendationShort_2);
					view2.setBackgroundColor(context.getResources().getColor(R.color.track_reco_dark));
					setSmallLayout(view2, album_list.get(1));
					l1.setVisibility(View.VISIBLE);

				}
					break;

				case 3: {
					Album a = album_list.get(0);
					RelativeLayout view1 = (RelativeLayout) holder.layout
							.findViewById(R.id.recommendationLong);
					view1.setBackgroundColor(context.getResources().getColor(R.color.track_reco_light));
					setLongLayout(view1, a);
					view1.setVisibility(View.VISIBLE);

					LinearLayout l1 = (LinearLayout) holder.layout
							.findViewById(R.id.recommendationTwo);
					view1 = (RelativeLayout) l1
							.findViewById(R.id.recommendationShort_1);
					view1.setBackgroundColor(context.getResources().getColor(R.color.track_reco_dark));
					setSmallLayout(view1, album_list.get(1));
					RelativeLayout view2 = (RelativeLayout) l1
							.findViewById(R.id.recommendationShort_2);
					view2.setBackgroundColor(context.getResources().getColor(R.color.track_reco_dark));
					setSmallLayout(view2, album_list.get(2));
					l1.setVisibility(View.VISIBLE);

				}
					break;

				// Only indexes 0 to 3 are read, so albums past the fourth are not shown.
				default: {
					LinearLayout l1 = (LinearLayout) holder.layout
							.findViewById(R.id.recommendationTwo);
					RelativeLayout view1 = (RelativeLayout) l1
							.findViewById(R.id.recommendationShort_1);
					view1.setBackgroundColor(context.getResources().getColor(R.color.track_reco_light));
					setSmallLayout(view1, album_list.get(0));
					RelativeLayout view2 = (RelativeLayout) l1
							.findViewById(R.id.recommendationShort_2);
					view2.setBackgroundColor(context.getResources().getColor(R.color.track_reco_dark));

					setSmallLayout(view2, album_list.get(1));
					l1.setVisibility(View.VISIBLE);

					LinearLayout l2 = (LinearLayout) holder.layout
							.findViewById(R.id.recommendationFour);
					view1 = (RelativeLayout) l2
							.findViewById(R.id.recommendationShort_1);
					view1.setBackgroundColor(context.getResources().getColor(R.color.track_reco_dark));
					setSmallLayout(view1, album_list.get(2));
					view2 = (RelativeLayout) l2
							.findViewById(R.id.recommendationShort_2);
					view2.setBackgroundColor(context.getResources().getColor(R.color.track_reco_light));
					setSmallLayout(view2, album_list.get(3));
					l2.setVisibility(View.VISIBLE);

				}
					break;
				}
			}
			else {
			    // The message and spinner are set on every bind of the last row, even when the
			    // status view stays hidden.
			    if(noRecommendationFound) {
			    	((TextView)holder.recommendationLoadingView.findViewById(R.id.text_loading_recommendation)).setText("No Recommendations Found");
			    	((ProgressBar)holder.recommendationLoadingView.findViewById(R.id.recommendation_album_progess)).setVisibility(View.GONE);
			    }
			    else {
			    	((TextView)holder.recommendationLoadingView.findViewById(R.id.text_loading_recommendation)).setText("Checking For Recommendations...");
			    	((ProgressBar)holder.recommendationLoadingView.findViewById(R.id.recommendation_album_progess)).setVisibility(View.VISIBLE);
			    }
			    
			    // The status view is shown only after setDoNotShowRecommendation(false); while the
			    // flag is true, its visibility is left unchanged.
			    if(doNotShowRecommendation)
			    	;
			    else
			    	holder.recommendationLoadingView.setVisibility(View.VISIBLE);
			}
			
			// hasMoreResults comes from the superclass. While it is true, the last track row is
			// replaced by the loading view and the end-of-list listener is asked for more.
			if (hasMoreResults == true) {
				if (this.listener != null) {
					this.listener.onListComplete();
				}

				holder.rowWrap.setVisibility(View.GONE);
				holder.listLoadingView.setVisibility(View.VISIBLE);
			} else {
				
				holder.rowWrap.setVisibility(View.VISIBLE);
				holder.listLoadingView.setVisibility(View.GONE);
			}
			

		} else {
			// Rows that are not the footer undo any footer state a recycled view may carry.
			holder.rowWrap.setVisibility(View.VISIBLE);
			holder.listLoadingView.setVisibility(View.GONE);
			holder.recommendationLoadingView.setVisibility(View.GONE);
		}

		return convertView;
	}

	public boolean isShowAlbumRecommendation() {
		return showAlbumRecommendation;
	}

    public void noRecommendationsFound() {
    	// Nothing shown resets this flag, so the empty message stays once set.
    	noRecommendationFound=true;
    }
	/**
	 * @param album_list
	 *            the album_list to set
	 */
	public void setAlbum_list(List<Album> album_list) {
		// getView reads this list when showAlbumRecommendation is true, so it should be set first.
		this.album_list = album_list;
	}

	/**
	 * Finds the clicked album by comparing the tile's title text with each album title and passes
	 * the first match's id to the home page listener. With duplicate titles, the earliest album in
	 * the list wins.
	 */
	final View.OnClickListener onAlbumClickListener = new View.OnClickListener() {

		public void onClick(View arg0) {
			String name = ((TextView) arg0
					.findViewById(R.id.recommendation_album_name)).getText()
					.toString();
			for (int i = 0; i < album_list.size(); i++) {
				if (name.equals(album_list.get(i).getTitle())) {
					if (homePageClickListener != null)
						homePageClickListener.onHomePageClick(album_list.get(i)
								.getId());
					return;
				}
			}

		}

	};

	/**
	 * Shows a not-available dialog through the main activity's static instance, on its UI thread.
	 * Both buttons only cancel the dialog.
	 */
	final View.OnClickListener notAvailableListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			FlyteMainPage.instance.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					
					String message = Messages.getMessageFor(Messages.Types.TRACK_NOT_AVAILABLE);
					String title = Messages.getMessageFor(Messages.Types.TRACK_NOT_AVAILABLE_TITLE);
					AlertDialog.Builder builder = new AlertDialog.Builder(FlyteMainPage.instance);
					builder.setTitle(title) .setMessage(message);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                             dialog.cancel();
                        }
					 });
					builder.setNegativeButton(GlobalStrings.cancel.getStringVal(),
			                new android.content.DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                    	dialog.cancel();
			                    }
			                });
					
					FkDialogHelper.showDialog(builder.create());
					
				}
				
			});
			
		}

	};

	/**
	 * This and the other forwarding listeners below share one pattern: read the Integer position
	 * tag, then call the registered interface with this adapter, an event constant and the
	 * position, but only when both the listener and the tag are non-null.
	 */
	final View.OnClickListener _iPauseResumeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Integer pos = (Integer) v.getTag();
			if (iPauseResumeClickListener != null && pos != null) {

				iPauseResumeClickListener
						.onPauseResumeClick(
								NewTrackListAdapter.this,
								onPauseResumeClickListener.TEvent.EEventPauseResumeClick,
								pos);
			}
		}
	};

	final View.OnClickListener _iDownloadListener = new View.OnClickListener() {
		public void onClick(View v) {
			Integer pos = (Integer) v.getTag();
			if (iDownloadClickListener != null && pos != null) {
				iDownloadClickListener.onDownloadClick(
						NewTrackListAdapter.this,
						onDownloadClickListener.TEvent.EEventClickDownload,
						pos);
			}
		}
	};

	final View.OnClickListener _iPlayClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Integer pos = (Integer) v.getTag();

			if (iPlayClickListener != null && pos != null) {
				iPlayClickListener.onPlayClick(NewTrackListAdapter.this,
						onPlayClickListener.TEvent.EEventClickPlay, pos);
			}

		}
	};

	final View.OnClickListener _iStopSongClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Integer pos = (Integer) v.getTag();

			if (iStopSongClickListener != null && pos != null) {
				iStopSongClickListener.onStopSongClick(
						NewTrackListAdapter.this,
						onStopSongClickListener.TEvent.EEventStopPlay, pos);
			}
		}
	};

	final View.OnClickListener purchaseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Integer pos = (Integer) v.getTag();

			if (purchaseClickListener != null && pos != null) {
				purchaseClickListener
						.onPurchaseClick(
								NewTrackListAdapter.this,
								onNewPurchaseClickListener.TEvent.EEventClickPurchase,
								pos);
			}

		}
	};

	/**
	 * Toggles sample preview. With no sample playing, it asks for this track's sample. If this
	 * track's sample is playing (ids compared ignoring case), it stops it. Otherwise it stops the
	 * current sample and asks for this one.
	 */
	final View.OnClickListener sampleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Integer pos = (Integer) v.getTag();

			Logger.verbose("NewTrackListAdapter", "Clicked position " + pos.intValue());

			if (sampleClickListener != null && pos != null) {

				if (!SamplePlayer.isPlaying) {
					sampleClickListener
							.onSampleClick(
									NewTrackListAdapter.this,
									onNewSampleClickListener.TEvent.EEventSampleClick,
									pos);
				} else {
					// Tapping the track whose sample is playing stops it; any other track switches the sample
					if (getItem(pos).iId
							.compareToIgnoreCase(SamplePlayer.currentId) == 0) {
						SamplePlayer.stopPlayer();
					} else {
						SamplePlayer.stopPlayer();
						sampleClickListener
								.onSampleClick(
										NewTrackListAdapter.this,
										onNewSampleClickListener.TEvent.EEventSampleClick,
										pos);
					}
				}
			}
		}
	};

	/**
	 * Updates the progress indicator of an already bound row; the view must carry a ViewHolder as
	 * its tag, as getView's rows do. Percentage example: 1,500,000 of 3,000,000 bytes gives 50,
	 * and a total of zero gives 0.
	 */
	public void updateDownloadProgres(View view, int position,
			boolean showIndicator) {
		ViewHolder holder = (ViewHolder) view.getTag();
		Track song = getItem(position);

		int progress = 0;
		if (song.iTotalBytes != 0) {
			// The float multiplier stops an int overflow; 25,000,000 bytes times 100 is more than
			// the int range, but as a float it gives the correct percentage.
			progress = (int) (song.iBytesDownloaded * 100.0F / song.iTotalBytes);
		}

		if (song.iState == Track.TTrackState.DOWNLOADING_DONE) {
			holder.iDownloadProgressView.setVisibility(View.GONE);
			holder.iDownloadProgressView.setOnClickListener(null);
		} else {
			holder.iDownloadProgressView.setVisibility(View.VISIBLE);
			holder.iDownloadProgressView.setTag(Integer.valueOf(position));
			holder.iDownloadProgressView
					.setOnClickListener(_iPauseResumeClickListener);

			// All four text and image pairs are hidden first, so only the pair for the current
			// state is shown.
			holder.iDownloadProgressText.setVisibility(View.GONE);
			holder.iDownloadImage.setVisibility(View.GONE);

			holder.iDownloadPausedProgressText.setVisibility(View.GONE);
			holder.iDownloadPausedImage.setVisibility(View.GONE);

			holder.iDownloadErrorProgressText.setVisibility(View.GONE);
			holder.iDownloadErrorImage.setVisibility(View.GONE);

			holder.iDownloadWaitingProgressText.setVisibility(View.GONE);
			holder.iDownloadWaitingImage.setVisibility(View.GONE);

			if (song.iState == Track.TTrackState.DOWNLOADING_STARTING) {
				holder.iDownloadProgressText.setVisibility(View.VISIBLE);
				holder.iDownloadImage.setVisibility(View.VISIBLE);

				holder.iDownloadProgressText.setText(String.format("%d%%",
						progress));
				// DOWNLOADING_STARTING always starts the rotation, while DOWNLOADING_PROGRESS does
				// so only when showIndicator is true; getView always passes true.
				holder.iDownloadImage
						.startAnimation(AnimationUtils.loadAnimation(context,
								R.anim.anim_rotate_syncicon));
			} else if (song.iState == Track.TTrackState.DOWNLOADING_PROGRESS) {
				holder.iDownloadProgressText.setVisibility(View.VISIBLE);
				holder.iDownloadImage.setVisibility(View.VISIBLE);

				holder.iDownloadProgressText.setText(String.format("%d%%",
						progress));

				if (showIndicator == true)
					holder.iDownloadImage.startAnimation(AnimationUtils
							.loadAnimation(context, R.anim.anim_rotate_syncicon));
			} else if (song.iState == Track.TTrackState.DOWNLOADING_WAITING) {
				holder.iDownloadWaitingProgressText.setVisibility(View.VISIBLE);
				holder.iDownloadWaitingImage.setVisibility(View.VISIBLE);
				holder.iDownloadWaitingProgressText.setText(String.format("%d%%",
						progress));
				// Stops any rotation left on the main download image from an earlier state of this
				// recycled row.
				holder.iDownloadImage.clearAnimation();
			} else if (song.iState == Track.TTrackState.DOWNLOADING_PAUSED) {
				holder.iDownloadPausedProgressText.setVisibility(View.VISIBLE);
				holder.iDownloadPausedImage.setVisibility(View.VISIBLE);

				// A paused download shows its paused image with no percentage.
				holder.iDownloadPausedProgressText.setText("");

				holder.iDownloadImage.clearAnimation();
			} else if (song.iState == Track.TTrackState.DOWNLOADING_ERROR) {
				holder.iDownloadErrorProgressText.setVisibility(View.VISIBLE);
				holder.iDownloadErrorImage.setVisibility(View.VISIBLE);

				holder.iDownloadErrorProgressText.setText(String.format("%d%%",
						progress));
				holder.iDownloadImage.clearAnimation();
			}
		}

	}

	/**
	 * Highlights the row and shows the speaker view, wired to sampleListener, when a sample is
	 * playing and its current id matches the code, ignoring case. A null code or no playing sample
	 * gives the plain background with the speaker hidden.
	 */
	public void updateSamplePlayView(ViewHolder holder, int position,
			String code) {
		if (SamplePlayer.isPlaying == true && code != null
				&& SamplePlayer.currentId.compareToIgnoreCase(code) == 0) {
			holder.iSamplePlayView.setVisibility(View.VISIBLE);
			holder.iSamplePlayView.setTag(Integer.valueOf(position));
			holder.iSamplePlayView.setOnClickListener(sampleListener);
			holder.rowWrap
					.setBackgroundResource(R.drawable.bg_gradient07_selected);
		} else {
			holder.iSamplePlayView.setVisibility(View.GONE);
			holder.rowWrap.setBackgroundResource(R.drawable.bg_gradient07);
		}
	}

	/**
	 * @param iPauseResumeClickListener
	 *            the iPauseResumeClickListener to set
	 */
	public void setOnPauseResumeClickListener(
			onPauseResumeClickListener iPauseResumeClickListener) {
		this.iPauseResumeClickListener = iPauseResumeClickListener;
	}

	/**
	 * @param iDownloadClickListener
	 *            the iDownloadClickListener to set
	 */
	public void setOnDownloadClickListener(
			onDownloadClickListener iDownloadClickListener) {
		this.iDownloadClickListener = iDownloadClickListener;
	}

	/**
	 * @param iPlayClickListener
	 *            the iPlayClickListener to set
	 */
	public void setOnPlayClickListener(onPlayClickListener iPlayClickListener) {
		this.iPlayClickListener = iPlayClickListener;
	}

	/**
	 * @param iStopSongClickListener
	 *            the iStopSongClickListener to set
	 */
	public void setOnStopClickListener(
			onStopSongClickListener iStopSongClickListener) {
		this.iStopSongClickListener = iStopSongClickListener;
	}

	/**
	 * @param purchaseClickListener
	 *            the purchaseClickListener to set
	 */
	public void setOnPurchaseClickListener(
			onNewPurchaseClickListener purchaseClickListener) {
		this.purchaseClickListener = purchaseClickListener;
	}

	/**
	 * @param sampleClickListener
	 *            the sampleClickListener to set
	 */
	public void setOnSampleClickListener(
			onNewSampleClickListener sampleClickListener) {
		this.sampleClickListener = sampleClickListener;
	}

	public void setOnHomePageClickListener(
			onHomePageClickListener homeClickListener) {
		this.homePageClickListener = homeClickListener;
	}

	public void setOnEndOfListListener(onEndOfListListener listener) {
		this.listener = listener;
	}

	/**
	 * @param showAlbumRecommendation
	 *            the showAlbumRecommendation to set
	 */
	public void setShowAlbumRecommendation(boolean showAlbumRecommendation) {
		this.showAlbumRecommendation = showAlbumRecommendation;
	}

	/**
	 * Cached child views of one inflated row, so getView does not call findViewById again when a
	 * row is recycled.
	 */
	static class ViewHolder {
		TextView title;
		TextView artist;
		TextView album;
		TextView cost;
		LinearLayout layout;
		TextView actionBtn;
		RelativeLayout rowWrap;
		LinearLayout rowSelected; 
		RatingBar rating;
		TextView duration;
		LinearLayout listLoadingView;
		LinearLayout recommendationLoadingView;

		RelativeLayout previewHolder;

		RelativeLayout iDownloadProgressView;
		TextView iDownloadProgressText;
		ImageView iDownloadImage;
		TextView iStopSongPlayView;
		ImageView iDownloadBtnView;
		TextView iPlayView;
		LinearLayout iSamplePlayView;

		TextView iDownloadPausedProgressText;
		ImageView iDownloadPausedImage;

		TextView iDownloadErrorProgressText;
		ImageView iDownloadErrorImage;

		TextView iDownloadWaitingProgressText;
		ImageView iDownloadWaitingImage;
		
		
	}

	/**
	 * @param doNotShowRecommendation the doNotShowRecommendation to set
	 */
	public void setDoNotShowRecommendation(boolean doNotShowRecommendation) {
		// Clearing this flag lets the last row show the recommendation status view on its next
		// bind.
		this.doNotShowRecommendation = doNotShowRecommendation;
	}
}
