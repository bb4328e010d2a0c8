/*
 * Shows one album's detail page. onCreate reads the album id and optional referral data from the
 * intent extras, sends the album request and installs the track list fragment. API responses are
 * posted to the UI thread through runOnUiThread. There, the album response fills the full and
 * compact headers, works out whether the album is owned, fires AlbumReceivedEvent, starts the
 * recommendations request and sends page analytics. Purchases are delegated to an
 * ActivityAlbumAndSongPurchaser. Its event and error callbacks, together with forwarded activity
 * results, drive the loading dialog, the buy/purchased views and library updates.
 */
package com.flipkart.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestAlbum;
import com.flipkart.api.jackson.request.FkApiRequestAlbumRecommendation;
import com.flipkart.api.jackson.response.FkApiResponseAlbumDetail;
import com.flipkart.api.jackson.response.FkApiResponseAlbumsRecommendations;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.ErrorType;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.Album;
import com.flipkart.components.Track;
import com.flipkart.error.exceptions.NullAlbumException;
import com.flipkart.event.AlbumReceivedEvent;
import com.flipkart.event.AlbumRecommendationReceivedEvent;
import com.flipkart.event.EventRegistry;
import com.flipkart.flyte.R;
import com.flipkart.fragments.AlbumPageTrackListFragment;
import com.flipkart.fragments.providers.AlbumScrollListenerProvider;
import com.flipkart.library.OnlineLibraryUpdater;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.onAlbumAndSongPurchaserListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.storage.StorageManager;
import com.flipkart.utils.ActivityAlbumAndSongPurchaser;
import com.flipkart.utils.AlbumAndSongPurchaser;
import com.flipkart.utils.DrawableBackgroudDownloader;
import com.flipkart.utils.FkLoadingDialog;
import com.flipkart.utils.GlobalStrings;
import com.flipkart.utils.Utils;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity for Album
 * 
 */

public class AlbumPageActivity extends FragmentActivity implements
		FkApiResponseHandler
		, AlbumScrollListenerProvider, onAlbumAndSongPurchaserListener {
	/**
	 * Log tag for every Logger call in this activity.
	 */
	public static String TAG = "AlbumPageActivity";

	/**
	 * Intent extra key for the album that referred the user here; read into iReferralAlbumId in
	 * onCreate.
	 */
	public static String KKeyReferralAlbumId = "referral_album_id";
	/**
	 * Intent extra key for the referred album's position; onCreate defaults it to -1, and -1
	 * disables the recommendation analytics parameters.
	 */
	public static String KKeyReferredAlbumIndex = "referred_album_index";

	/**
	 * Request codes handed to the purchaser in onCreate; onActivityResult forwards results only
	 * for codes 0, 2, 3, 4 and 5.
	 */
	private static final int ERequestCodeLoginForPurchase = 0;
	private static int ERequestCodeWalletChargerPaymentMethodSelection = 2;
	private static int ERequestCodeWalletChargerUserAddressInput = 3;
	private static final int ERequestCodeWalletChargerPayment = 4;
	private static final int ERequestCodeUserAddressInput = 5;
	private static final int ERequestCodeWalletLogin = 6;

	/**
	 * Set to this activity in onCreate and used for toasts and the error box.
	 */
	private Context context;

	protected LinearLayout errorMsg;
	protected TextView error;
	private TextView pageTitle;

	private TextView album_name;
	private TextView album_cast;
	private TextView album_release;
	private TextView track_count;
	private Drawable placeHolder;

	private ImageView artWork;
	private RatingBar albumRating;
	/**
	 * Null until the album response is parsed; the buy buttons stay invisible until then.
	 */
	private Album currentAlbum;
	private Button btnBuy;
	private TextView button_purchased;
	/**
	 * Built as the denomination string, a space and the selling price; for a price of 49 this is
	 * the denomination followed by " 49".
	 */
	private String cost;

	private TextView button_purchased_short;
	private RatingBar albumRatingShort;
	private Button btnBuyShort;
	private TextView album_nameShort;
	private ImageView artWorkShort;
	/**
	 * The full header is shown while the list is near its top, and the compact one after the user
	 * scrolls past the threshold.
	 */
	private LinearLayout albumDetailsWrapper;
	private LinearLayout albumDetailsWrapperShort;
	/**
	 * Stays false until an album response is parsed, so the scroll listener leaves the headers
	 * alone before there is data to show.
	 */
	private boolean isAlbumReady = false;
	private Bundle data;
	private String pageType = "Tracklist";
	private String pageName = "Album";
	private String album_id;

	/**
	 * Makes swapViewFromHightoLow load the compact artwork only on the first swap.
	 */
	private boolean isFirstTime = true;
	private String art_url;
	/**
	 * Gives hysteresis. It is 2 while the full header shows, so first item 3 switches to compact
	 * and sets it to 0. Scrolling back to item 1 keeps the compact header (1 > 0). Only item 0
	 * restores the full header and resets the value to 2.
	 */
	private int thrashHold = 2;
	private AlbumAndSongPurchaser iAlbumAndSongPurchaser;
	private FkLoadingDialog iPurchaseDlg;
	private String iReferralAlbumId;
	private int iReferredAlbumIndex;
	/**
	 * Albums from the last recommendations response, kept so an error report can list their
	 * titles.
	 */
	private List<Album> iRecommendedAlbums;
	
	/**
	 * Shows a long toast on this activity.
	 */
	private void _show(String tStrMsg) {
		Toast.makeText(context, tStrMsg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Dispatches on the request type. A null response is ignored completely, so the matching
	 * handler field is not cleared and onDestroy will still cancel it.
	 */
	private void handleOnUiThread(FkApiRequestHandler tReqHandler,
			TFkApiResponseHandlerEvent tEvent, FkApiRequest tReq,
			String tResponse) {
		if (tResponse != null) {
			switch (tReq.getRequestType()) {
			case ALBUM:
				Logger.verbose(TAG, "Album response");
				try {

					FkApiResponseAlbumDetail responseAlbum;
					// The recommendations request is sent before the album is parsed, so it goes
					// out even if parsing below throws.
					try {
						FkApiRequestAlbumRecommendation req = new FkApiRequestAlbumRecommendation(album_id);
						req.setRequestType(FkApiRequest.RequestType.RECOMMENDED_ALBUMS);
						iHttpAlbumRecommendationReq = new FkApiRequestHandler(this);
						iHttpAlbumRecommendationReq.sendRequest(req);
						Logger.verbose(TAG, "Recommendation request sent::Pos 1");
						
						responseAlbum = new FkApiResponseAlbumDetail(tResponse);
						responseAlbum.populateResponseObject();

						// Shows the full header and enables the scroll listener before the fields
						// are filled.
						albumDetailsWrapper.setVisibility(View.VISIBLE);
						albumDetailsWrapperShort.setVisibility(View.GONE);
						isAlbumReady = true;

						currentAlbum = responseAlbum.getAlbum();
						
						// The null check covers only the title. The calls below use currentAlbum
						// without a check, so a null album throws into the catch block.
						if (currentAlbum != null
								&& currentAlbum.getTitle().length() > 0) {
							album_name.setText(Utils.titleCase(currentAlbum
									.getTitle()));
							album_nameShort.setText(Utils
									.titleCase(currentAlbum.getTitle()));
							setTitle(currentAlbum.getTitle()
									.toUpperCase(Locale.US));
						}

						// Joins the contributors with ", ": ["A", "B", "C"] gives "A, B, C", and
						// an empty list leaves the text empty.
						String temp = "";
						for (int i = 0; i < currentAlbum.getContributorList()
								.size(); i++) {
							if (i == 0)
								temp = currentAlbum.getContributorList().get(i);
							else
								temp += ", "
										+ currentAlbum.getContributorList().get(
												i);
						}
						album_cast.setText(temp);

						// Keeps the text from the last space to the end, including that space: "12
						// March 2010" shows as "[ 2010]". With no space, lastIndexOf returns -1,
						// substring throws and the view is hidden.
						if (currentAlbum.getReleaseDate().length() > 0) {
							String displayText = "";
							try {
								displayText = currentAlbum.getReleaseDate()
										.substring(
												currentAlbum
														.getReleaseDate()
														.lastIndexOf(" "),
												currentAlbum.getReleaseDate()
														.length());
								album_release
										.setText("[" + displayText.toString()
												+ "]");
							} catch (Exception e) {
								album_release.setVisibility(View.GONE);
							}

						} else
							album_release.setVisibility(View.GONE);

						track_count
								.setText(GlobalStrings.tracks.getStringVal()
										+ ": " + currentAlbum.getTrackCount());
						cost = GlobalStrings.denomination.getStringVal() + " "
								+ currentAlbum.getSellingPrice();
						
						albumRating.setRating(currentAlbum.getRating());
						albumRatingShort.setRating(currentAlbum.getRating());
						
						// An owned album shows the purchased labels. Otherwise the buttons show
						// the free label or the cost, and setBuyButton(false) makes the buttons
						// visible (onCreate left them INVISIBLE).
						if (isAlbumPurchased(currentAlbum))
						{
							setBuyButton(true);
						}
						else
						{
							if(currentAlbum.isFree())
							{
								btnBuy.setText(GlobalStrings.free.getStringVal());
								btnBuyShort.setText(GlobalStrings.free.getStringVal());
							}
							else
							{
								btnBuy.setText(cost);
								btnBuyShort.setText(cost);
							}
							setBuyButton(false);
						}
						
						// Stamps each track with the album title and, when the album has images,
						// replaces the track's images with the album's set.
						List<Track> trackListResponse = currentAlbum
								.getTrackList();
						List<com.flipkart.components.ProductImage> albumImagesSet = currentAlbum
								.getImageSet();
						Track currTrack;
						for (int i = 0; i < trackListResponse.size(); i++) {
							currTrack = trackListResponse.get(i);
							currTrack.setAlbum(currentAlbum.getTitle());
							if (albumImagesSet != null) {
								currTrack.clearImages();
								for (com.flipkart.components.ProductImage image : albumImagesSet)
									currTrack.addImage(image);
							}
						}

						// When the album has no image, the literal string "null" is passed to the
						// downloader as the URL.
						if (currentAlbum.isHasImage()) {
							art_url = currentAlbum.getImg(appSettings.instance
									.getResolutionByDevice(100));
						} else {
							art_url = "null";
						}
						placeHolder = getResources().getDrawable(
								R.drawable.placeholder100);

						DrawableBackgroudDownloader.instance
								.loadDrawable(art_url, artWork, placeHolder);

						// Hands the parsed album to whatever listeners are registered for
						// AlbumReceivedEvent.
						EventRegistry.instance.fire(new AlbumReceivedEvent(
								currentAlbum));

					} catch (Exception e) {
						// Reports the failure with the album name currently in the header view.
						// The break skips analytics, but the finally block still clears
						// iHttpAlbumReq.
						Logger.debug(TAG, e.toString());
						Map<String, Object> contextData = new HashMap<String, Object>();
						contextData.put("Message", "Build album from fkapi response error");
						if (album_name != null)
							contextData.put("Album_Name", album_name.getText());
						ErrorReporter.logError(ErrorType.Album,
								contextData, e);
						break;
					}
					
					//Track Album view after response and UI changes are done
					try {
						AnalyticsRequest analyticsReq = new AnalyticsRequest();
						analyticsReq.tracker = new AppMeasurement(this.getApplication());
						analyticsReq.setPageParams(pageName + ":" + album_name.getText().toString(), pageType);
						analyticsReq.setAlbumViewParams(album_id, currentAlbum.getTitle(), currentAlbum.getGenre(), currentAlbum.getLanguage(), currentAlbum.getLabel());
						
						// Referral parameters are added only when the intent carried both the
						// referral id and an index.
						if(iReferralAlbumId != null
								&& iReferredAlbumIndex != -1)
						{
							analyticsReq.setRecommendedAlbumLoadedParams(iReferralAlbumId, album_id, iReferredAlbumIndex);
						}
						
						analyticsReq.setTrackPageView();
						FlyteAnalytics.sendTrackingData(analyticsReq);
					} catch (Exception e) {
						
					}	
				} finally {
					// Clears the handler once the response is handled, so onDestroy does not
					// cancel a request that has finished.
					iHttpAlbumReq = null;
				}
				break;
			// Parses the recommended albums, stores them and fires an event carrying the list.
			case RECOMMENDED_ALBUMS:
				Logger.verbose(TAG, "Recommeded Albums response");
				try
				{
					FkApiResponseAlbumsRecommendations fkApiResponsePlaylists = new FkApiResponseAlbumsRecommendations(tResponse);
					fkApiResponsePlaylists.populateResponseObject();
					iRecommendedAlbums = fkApiResponsePlaylists.getAlbums();
					EventRegistry.instance.fire(new AlbumRecommendationReceivedEvent(iRecommendedAlbums));
				}
				catch(Exception e)
				{
					String msg = String.format("Unable to process album recommendation data [%s]"
							, (e == null ? "Unknown error" : (e.toString() == null ? "Unknown error": e.toString())));
					Map<String, Object> contextData = new HashMap<String, Object>();
					contextData.put("Message", "Build album recommendation from flapi response error");
					// The listed titles belong to whatever list iRecommendedAlbums holds when the
					// exception occurs, possibly one from an earlier response. Keys are numbered
					// from 1, as Album_Name_1, Album_Name_2 and so on.
					if (iRecommendedAlbums != null)
					{
						for(int pos = 0; pos < iRecommendedAlbums.size(); pos++)
						{
							String key = "Album_Name_" + (pos + 1);
							contextData.put(key, iRecommendedAlbums.get(pos).getTitle());
						}
					}
					ErrorReporter.logError(ErrorType.Album, contextData, e);
					Logger.debug(TAG, msg);
				}
				
				// Cleared whether or not parsing succeeded.
				iHttpAlbumRecommendationReq = null;
				break;
			}
		}
	}
	
	/**
	 * Kept so onDestroy can cancel in-flight requests; each one is set to null once its response
	 * is handled.
	 */
	FkApiRequestHandler iHttpAlbumReq;
	FkApiRequestHandler iHttpAlbumRecommendationReq;
	/**
	 * Shared by both buy buttons. A NullAlbumException shows the generic unknown-error toast and
	 * is reported with the album title when an album exists.
	 */
	private View.OnClickListener albumPurchaseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				iAlbumAndSongPurchaser.purchaseAlbum(currentAlbum);
			} catch (NullAlbumException e) {
				String tStrMsg = Messages
						.getMessageFor(Messages.Types.UNKNOWN);
				_show(tStrMsg);
				Map<String, Object> contextData = new HashMap<String, Object>();
				contextData.put("Message", "Purchase album error");
				if (currentAlbum != null)
					contextData.put("Album_Name", currentAlbum.getTitle());
				ErrorReporter.logError(ErrorType.Album, contextData, e);
			}
		}
	};

	/**
	 * Hides the full header and shows the compact one; the compact artwork is requested only on
	 * the first call.
	 */
	private void swapViewFromHightoLow(LinearLayout from, LinearLayout to) {
		from.setVisibility(View.GONE);
		to.setVisibility(View.VISIBLE);
		if (isFirstTime) {
			placeHolder = getResources().getDrawable(R.drawable.placeholder100);
			DrawableBackgroudDownloader.instance.loadDrawable(art_url, artWorkShort, placeHolder);
			isFirstTime = false;
		}
	}

	/**
	 * Handed to the track list fragment through getAlbumScrollListener and driven by its list's
	 * scrolling.
	 */
	final AbsListView.OnScrollListener albumScrollListner = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (isAlbumReady) {

				if (firstVisibleItem <= thrashHold) {
					albumDetailsWrapper.setVisibility(View.VISIBLE);
					albumDetailsWrapperShort.setVisibility(View.GONE);
					thrashHold = 2;
				} else {
					thrashHold = 0;
					swapViewFromHightoLow(albumDetailsWrapper,
							albumDetailsWrapperShort);

				}

			}

		}

	};
	
	/**
	 * Replaces whatever is in R.id.list with a new track list fragment carrying the referral data,
	 * album id and analytics page names.
	 */
	public void createTrackFragment () {
		AlbumPageTrackListFragment trackListFragment = AlbumPageTrackListFragment.newInstance (iReferralAlbumId, iReferredAlbumIndex, album_id, pageName, pageType);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.list, trackListFragment);
        ft.commit();
	}
	
	@Override
	public AbsListView.OnScrollListener getAlbumScrollListener() {
		return albumScrollListner;
	}
	
	/**
	 * Returns null when no fragment is attached to R.id.list; callers check for this.
	 */
	public AlbumPageTrackListFragment getTrackListFragment () {
		AlbumPageTrackListFragment fragment = (AlbumPageTrackListFragment)getSupportFragmentManager().findFragmentById(R.id.list);
		return fragment;
	}
	 
	/**
	 * Forwards only the purchase-flow request codes to the purchaser, which continues its login,
	 * address or payment step.
	 */
	@Override
	protected void onActivityResult (int tRequestCode, int tResultCode, Intent tData) {
		super.onActivityResult(tRequestCode, tResultCode, tData);
		if (tRequestCode == ERequestCodeLoginForPurchase 
				 || tRequestCode == ERequestCodeWalletChargerPaymentMethodSelection
				 || tRequestCode == ERequestCodeWalletChargerUserAddressInput
				 || tRequestCode == ERequestCodeWalletChargerPayment
				 || tRequestCode == ERequestCodeUserAddressInput) {
			 iAlbumAndSongPurchaser.purchaseCallback (tRequestCode, tResultCode, tData);
		 }
		
	}

	/**
	 * Re-requests portrait on every configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * getIntent().getExtras() returns null when there are no extras, so this screen requires at
	 * least the album id extra.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buy_album_page);
		context = this;
		iPurchaseDlg = new FkLoadingDialog(this);
		data = getIntent().getExtras();
		album_id = data.getString(GlobalStrings.album_id.getStringVal());
		iReferralAlbumId = data.getString(KKeyReferralAlbumId);
		iReferredAlbumIndex = data.getInt(KKeyReferredAlbumIndex, -1);
		
		artWork = (ImageView) findViewById(R.id.buy_album_image_art100x100);
		artWorkShort = (ImageView) findViewById(R.id.buy_album_image_art100x100_short);

		album_name = (TextView) findViewById(R.id.txt_buy_album_name);
		album_nameShort = (TextView) findViewById(R.id.txt_buy_album_name_short);
		album_cast = (TextView) findViewById(R.id.txtbuy_album_artiste_name);
		album_release = (TextView) findViewById(R.id.txt_buy_album_year);
		track_count = (TextView) findViewById(R.id.txtbuy_album_tracks_count);
		albumDetailsWrapper = (LinearLayout) findViewById(R.id.buy_album_details);
		albumDetailsWrapperShort = (LinearLayout) findViewById(R.id.buy_album_details_short);
		btnBuy = (Button) findViewById(R.id.btn_album_cost);
		btnBuyShort = (Button) findViewById(R.id.btn_album_cost_short);
		button_purchased 	= (TextView) findViewById(R.id.button_purchased);
		button_purchased_short 	= (TextView) findViewById(R.id.button_purchased_short);
		
		albumRating = (RatingBar) findViewById(R.id.album_ratings);
		albumRating.setEnabled(false);
		albumRatingShort = (RatingBar) findViewById(R.id.album_ratings_short);
		albumRatingShort.setEnabled(false);

		btnBuy.setOnClickListener(albumPurchaseListener);
		// Both buy buttons start invisible and are revealed only by setBuyButton once the album
		// response is parsed.
		btnBuy.setVisibility(View.INVISIBLE);
		btnBuyShort.setOnClickListener(albumPurchaseListener);
		btnBuyShort.setVisibility(View.INVISIBLE);
	
		errorMsg = (LinearLayout) findViewById(R.id.errormessage);
		error = (TextView) findViewById(R.id.error);
		pageTitle = (TextView) findViewById(R.id.txt_page_title);
		pageTitle.setText(GlobalStrings.album.getStringVal());
		ImageView logoBack = (ImageView) findViewById(R.id.img_logo_back);
		logoBack.setVisibility(View.VISIBLE);
		logoBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();

			}
		});

		// The album request is sent before the fragment is created; its response arrives later
		// through offerFkApiResponseEvent.
		FkApiRequestAlbum req = new FkApiRequestAlbum(album_id);
		req.setRequestType(FkApiRequest.RequestType.ALBUM);
		iHttpAlbumReq = new FkApiRequestHandler(this);
		iHttpAlbumReq.sendRequest(req);
		Logger.verbose(TAG, "Album request sent::Pos 1");
		
		createTrackFragment();
		
		// The purchaser is created once. Its subclass routes purchase analytics back to
		// sendAlbumPurchaseAnalytics so that referral parameters are included.
		if (iAlbumAndSongPurchaser == null) {
			iAlbumAndSongPurchaser = new ActivityAlbumAndSongPurchaser (this, this, 0, ERequestCodeUserAddressInput, ERequestCodeWalletChargerUserAddressInput
			 , ERequestCodeWalletChargerPaymentMethodSelection, ERequestCodeWalletChargerPayment, ERequestCodeWalletLogin) {
				@Override
				protected void sendAlbumPurchaseAnalytics(Album album, String orderId) {
					AlbumPageActivity.this.sendAlbumPurchaseAnalytics(album, orderId);
				}		
			};
			iAlbumAndSongPurchaser.enableOmnitureTracking(pageName, pageType);
		}
	}

	/**
	 * Cancels any pending album or recommendation request and dismisses a showing purchase dialog
	 * before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (iHttpAlbumReq != null) {
			iHttpAlbumReq.cancel();
			iHttpAlbumReq = null;
		}
		if (iHttpAlbumRecommendationReq != null) {
			iHttpAlbumRecommendationReq.cancel();
			iHttpAlbumRecommendationReq = null;
		}
		
		if (iPurchaseDlg != null && iPurchaseDlg.isShowing())
		{
			iPurchaseDlg.dismissDlg();
		}
		super.onDestroy();
	}

	/**
	 * Resets the header to the generic album label on each resume, replacing any album title set
	 * from a response.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setTitle(GlobalStrings.album.getStringVal().toUpperCase(Locale.US));

	}
	
	/**
	 * Collects the album's track ids and asks the online library (when logged in) or the offline
	 * library which of them are present. The album counts as purchased only when the counts match:
	 * 10 tracks with 10 results gives true, 9 results gives false. An empty track list with an
	 * empty result gives true, and any exception gives false.
	 */
	private boolean isAlbumPurchased (Album iAlbum) 
	{
		boolean tAlbumPurchased = false;
		List<Track> trackList = iAlbum.getTrackList();
		try
		{
			List<String> trackListId = new ArrayList<String>();
			
			for (int iterator = 0; iterator < trackList.size(); iterator++)
			{
				trackListId.add (trackList.get(iterator).getId());
			}
	
			List<String> results;
			int resultSize;
			
			if (appSettings.instance.isLoggedIn())
			{
				results = StorageManager.getOnlineLibrarySongs (trackListId, this);				
				
				resultSize = results.size();
				if (resultSize != trackList.size())
				{
					tAlbumPurchased = false;
				}
				else
				{
					tAlbumPurchased = true;
				}
			}
			else
			{
				results = StorageManager.getOfflineLibrarySongs (trackListId, this);			
				
				resultSize = results.size();
				if (resultSize != trackList.size())
				{
					tAlbumPurchased = false;
				}
				else
				{
					tAlbumPurchased = true;
				}
			}
		}
		catch (Exception e)
		{
			tAlbumPurchased = false;
		}
		
		return tAlbumPurchased;
	}
	
	/**
	 * Switches between the purchased labels and the buy buttons in both the full and compact
	 * headers.
	 */
	private void setBuyButton (boolean isAlbumPurchased)
	{
		if (isAlbumPurchased)
		{
			button_purchased.setVisibility(View.VISIBLE);
			button_purchased_short.setVisibility(View.VISIBLE);
			btnBuy.setVisibility(View.GONE);
			btnBuyShort.setVisibility(View.GONE);
		}
		else
		{
			button_purchased.setVisibility(View.GONE);
			button_purchased_short.setVisibility(View.GONE);
			btnBuy.setVisibility(View.VISIBLE);
			btnBuyShort.setVisibility(View.VISIBLE);
		}
	}

	// Shows the title in the custom page header
	private void setTitle (String tTitle)
	{
		pageTitle.setText(tTitle);
	}

	/**
	 * Routes purchaser progress events. A successful album purchase closes the dialog, refreshes
	 * the wallet and library, and updates the page. Track and wallet-start events are ignored.
	 */
	@Override
	public void offerAlbumAndSongPurchaserEvent(TAlbumAndSongPurchaserListenerEventType tType, String tMsg) {
		switch(tType) {
			case EEventTypeAlbumPurchaseSuccess:
				iPurchaseDlg.dismissDlg();
				FlyteMainPage.updateWallet();
				OnlineLibraryUpdater.instance.updateLibrary();
				processAlbumPurchase(iAlbumAndSongPurchaser.getCurrAlbum(), tMsg);
				break;
				
			case EEventTypeTrackPurchaseSuccess:
			case EEventTypeWalletPaymentOptionsRequestStarted:
			case EEventTypeTrackPurchaseRequestStarted:				
			case EEventTypeTrackPurchaseRequestDone:
				break;
				
			case EEventTypeWalletPaymentOptionsRequestDone:
				iPurchaseDlg.dismissDlg();
				break;
				
			case EEventTypeAlbumPurchaseRequestStarted:
				// This local shadows the currentAlbum field and is read from the purchaser. For a
				// free album, the message is the free-item template formatted with its title.
				Album currentAlbum = iAlbumAndSongPurchaser.getCurrAlbum();
				String iMsg;
				if (currentAlbum.isFree())
				{
					iMsg = String.format (Messages.getMessageFor(Messages.Types.PURCHASING_FREE_ITEM), currentAlbum.getTitle());
				} else {
					iMsg = tMsg;
				}
				iPurchaseDlg.showDlg("", iMsg);
				break;
				
			case EEventTypeAlbumPurchaseRequestDone:	
				iPurchaseDlg.dismissDlg();
				break;
				
			default:
				iPurchaseDlg.dismissDlg();
				_show(Messages.getMessageFor(Messages.Types.UNKNOWN));
				break;
		}
	}
	
	/**
	 * The dialog is dismissed first for every error type. Only the already-bought case changes the
	 * page, and the cancel and track cases stay silent.
	 */
	@Override
	public void offerAlbumAndSongPurchaserError(TAlbumAndSongPurchaserListenerErrorType tType, String tMsg) {
		iPurchaseDlg.dismissDlg();		
		switch(tType) {
		case EErrorTypeOrderIdEmpty:
		case EErrorTypeUnknown:
		case EErrorTypeServerResponseEmpty:
		case EErrorTypeInputAddressCorrupt:
		case EErrorTypeWalletRechargeFailure:
			_show(tMsg);
			break;
		// The album is already owned, so the page is switched to the purchased state and the
		// fragment refreshes every track's state.
		case EErrorTypeAlbumAlreadyBought:
			setBuyButton(true);
			FlyteMainPage.errorBox(context
					, GlobalStrings.itemAlreadyBought.getStringVal()
					, Messages.getMessageFor(Messages.Types.ITEM_ALREADY_BOUGHT));
			AlbumPageTrackListFragment fragment = getTrackListFragment();
			if (fragment != null)
			{
				fragment.updateAdapterAllTrackStates();
			}
			break;
			
		case EErrorTypeLoginCanceled:
		case EErrorTypeAddressInputCanceled:
		case EErrorTypeWalletRechargeCancel:
		case EErrorTypePurchaseCancel:
		case EErrorTypeTrackAlreadyBought:
			break;
		default:
			_show(Messages.getMessageFor(Messages.Types.UNKNOWN));
			break;				
		}	
	}	

	/**
	 * Adds the displayed album's tracks to the online library, marks the page purchased and tells
	 * the fragment the album title, if the fragment is attached.
	 */
	public void processAlbumPurchase(Album iAlbum, String iOrderId)
	{
		OnlineLibraryUpdater.addTracksToOnlineLibrary(currentAlbum.getTrackList(), this);
		setBuyButton (true);
		AlbumPageTrackListFragment fragment = getTrackListFragment();
		if (fragment != null)
		{
			fragment.processAblumPurchase(iAlbum.getTitle());
		}
	}

	/**
	 * Called through the purchaser subclass with the order id; any exception while building or
	 * sending the report is swallowed.
	 */
	public void sendAlbumPurchaseAnalytics(Album iAlbum, String iOrderId)
	{		
		try {
			//Send Analytics data here
			AnalyticsRequest analyticsReq = new AnalyticsRequest();
			analyticsReq.tracker = new AppMeasurement(this.getApplication());
			analyticsReq.setPageParams("Order Confirmation", "Checkout");
			analyticsReq.setAlbumOrderConfirmationParams(iAlbum, iOrderId);
			if (iReferralAlbumId != null
					&& iReferredAlbumIndex != -1)
			{
				analyticsReq.setRecommendedProductPurchasedParams(iReferralAlbumId, album_id, iReferredAlbumIndex);
			}			
			analyticsReq.setTrackPageView();
			FlyteAnalytics.sendTrackingData(analyticsReq);
			String s = String.format(Locale.US, "ReferralAlbumId %s: ReferredAlbumId %s: ReferredAlbumIndex: %d"
					, iReferralAlbumId, album_id, iReferredAlbumIndex);
			Logger.verbose(TAG, s);
		} catch (Exception e) {
			
		}		
	}	
	
	
	/**
	 * The response is handed to the UI thread because handleOnUiThread updates views and handler
	 * fields.
	 */
	@Override
	public void offerFkApiResponseEvent(
			final FkApiRequestHandler tReqHandler,
			final TFkApiResponseHandlerEvent tEvent,
			final FkApiRequest tReq,
			final String tResponse) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleOnUiThread (tReqHandler, tEvent, tReq, tResponse);
			}
		});
	}

}
