/*
 * Drives a sliding-menu panel of six library filters, where tapping a row highlights it, fires a
 * FilterLibraryEvent, sends analytics and toggles the menu. onCreateView looks up the rows and
 * mirrors the main page's current filter without notifying anyone. onResume hides the two
 * login-dependent rows when the user is logged out. If one of those rows was selected, it first
 * falls back to show-all. The field currentlySelected is kept in step with the highlighted row by
 * selectOption and is read to skip repeat selections.
 */
package com.flipkart.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.library.FilterLibraryEvent;
import com.flipkart.flyte.R;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.storage.StorageManager.Filter;
import com.omniture.AppMeasurement;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.SlidingMenu.OnClosedListener;

public class FilterMenuFragment extends Fragment
{	
	/**
	 * Starts as FILTER_SHOW_ALL from onCreate, is overwritten in onCreateView by the main page's
	 * filter, and is compared in selectOption so that re-tapping the active row does not re-fire
	 * events.
	 */
	private Filter currentlySelected;
	private RelativeLayout allSongs;
	private TextView tvAllSongs;
	private ImageView ivAllSongsIndicator;
	private RelativeLayout flyteSongs;
	private TextView tvFlyteSongs;
	private ImageView ivFlyteSongsIndicator;
	private RelativeLayout onlineFlyteSongs;
	private TextView tvOnlineFlyteSongs;
	private ImageView ivOnlineFlyteSongs;
	private RelativeLayout currentlyDownloadingSongs;
	private TextView tvCurrentlyDownloadingSongs;
	private ImageView ivCurrentlyDownloadingSongs;
	private RelativeLayout recentlyDownloadedSongs;
	private TextView tvRecentlyDownloadedSongs;
	private ImageView ivRecentlyDownloadedSongs;
	private RelativeLayout onDeviceSongs;
	private TextView tvOnDeviceSongs;
	private ImageView ivOnDeviceSongs;
	
	public static FilterMenuFragment newInstance()
	{
		return new FilterMenuFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		currentlySelected = Filter.FILTER_SHOW_ALL;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		ScrollView view = (ScrollView)inflater.inflate(R.layout.filter_menu_fragment, container, false);
		initializeViews(view);
		// Passing shouldNotify false makes selectOption restyle even when the filter already
		// equals currentlySelected, without firing an event or toggling the menu; analytics are
		// still sent because that call sits inside the same branch.
		selectOption(FlyteMainPage.instance.getCurrentLibraryFilter(), false, false);
		return view;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Runs on every resume so a login or logout since the view was built takes effect; the row
		// views exist by now because onCreateView runs before onResume.
		updateFilters();
	}
	
	private void updateFilters()
	{
		if(!appSettings.instance.isLoggedIn())
			hideLoginDependentFilters();
		else
			showAllFilters();
	}
	
	/**
	 * Each row's container, label and indicator are looked up here, and each container's click
	 * calls selectOption with toggle and notify both true, so a tap closes the menu and tells
	 * listeners.
	 */
	private void initializeViews(ScrollView view)
	{
		allSongs = (RelativeLayout)view.findViewById(R.id.all_songs);
		tvAllSongs = (TextView)view.findViewById(R.id.tv_all_songs);
		ivAllSongsIndicator = (ImageView)view.findViewById(R.id.iv_all_songs_idicator);
		allSongs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View w)
			{
				selectOption(Filter.FILTER_SHOW_ALL, true, true);
			}
		});
		
		flyteSongs = (RelativeLayout)view.findViewById(R.id.flyte_songs);
		tvFlyteSongs = (TextView)view.findViewById(R.id.tv_flyte_songs);
		ivFlyteSongsIndicator = (ImageView)view.findViewById(R.id.iv_flyte_songs_idicator);
		flyteSongs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View w)
			{
				selectOption(Filter.FILTER_SHOW_FLYTE_SONGS, true, true);
			}
		});
		
		onlineFlyteSongs = (RelativeLayout)view.findViewById(R.id.flyte_online_songs);
		tvOnlineFlyteSongs = (TextView)view.findViewById(R.id.tv_online_flyte_songs);
		ivOnlineFlyteSongs = (ImageView)view.findViewById(R.id.iv_online_flyte_songs_idicator);
		onlineFlyteSongs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View w)
			{
				selectOption(Filter.FILTER_SHOW_NOT_DOWNLOADED, true, true);
			}
		});
		
		currentlyDownloadingSongs = (RelativeLayout)view.findViewById(R.id.downloading_songs);
		tvCurrentlyDownloadingSongs = (TextView)view.findViewById(R.id.tv_downloading_songs);
		ivCurrentlyDownloadingSongs = (ImageView)view.findViewById(R.id.iv_downloading_songs_idicator);
		currentlyDownloadingSongs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View w)
			{
				selectOption(Filter.FILTER_SHOW_DOWNLOADING_SONGS, true, true);
			}
		});
		
		recentlyDownloadedSongs = (RelativeLayout)view.findViewById(R.id.recently_added);
		tvRecentlyDownloadedSongs = (TextView)view.findViewById(R.id.tv_recently_added);
		ivRecentlyDownloadedSongs = (ImageView)view.findViewById(R.id.iv_recently_added_idicator);
		recentlyDownloadedSongs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View w)
			{
				selectOption(Filter.FILTER_SHOW_RECENTLY_ADDED, true, true);
			}
		});
		
		onDeviceSongs = (RelativeLayout)view.findViewById(R.id.rl_on_device);
		tvOnDeviceSongs = (TextView)view.findViewById(R.id.tv_on_device);
		ivOnDeviceSongs = (ImageView)view.findViewById(R.id.iv_on_device);
		onDeviceSongs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View w)
			{
				selectOption(Filter.FILTER_SHOW_ON_DEVICE, true, true);
			}
		});
	}
	
	private void showAllFilters() 
	{
		currentlyDownloadingSongs.setVisibility(View.VISIBLE);
		onlineFlyteSongs.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Switching to show-all with notify true and toggle false makes listeners reload the library
	 * while leaving the menu where it is; the rows are hidden afterwards so the highlight never
	 * rests on an invisible row.
	 */
	private void hideLoginDependentFilters()
	{
		if( (currentlySelected == Filter.FILTER_SHOW_NOT_DOWNLOADED) || 
				(currentlySelected == Filter.FILTER_SHOW_DOWNLOADING_SONGS) )
			selectOption(Filter.FILTER_SHOW_ALL, false, true);
		
		currentlyDownloadingSongs.setVisibility(View.GONE);
		onlineFlyteSongs.setVisibility(View.GONE);
	}
	
	/**
	 * Every exception is swallowed so a tracking failure never interrupts a selection; for
	 * example, if getActivity() returns null while detached, the resulting NullPointerException
	 * ends here.
	 */
	private void sendAnalytics(Filter filter)
	{
		try
		{
			AnalyticsRequest request = new AnalyticsRequest();
			request.tracker = new AppMeasurement(getActivity().getApplication());
			request.setFilterParams(filter.message());
			FlyteAnalytics.sendTrackingData(request);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * The body runs when the filter changes or when shouldNotify is false, which restores a
	 * highlight unconditionally. Example: tapping the already-selected all-songs row with notify
	 * true skips restyling, the event and analytics, yet the menu still toggles below.
	 */
	public void selectOption(final Filter filter, boolean toggleMenu, boolean shouldNotify)
	{
		if(currentlySelected != filter || !shouldNotify)
		{
			// Clearing every row first keeps exactly one row highlighted after a known filter is
			// chosen.
			deselectAllOptions();
			currentlySelected = filter;
			switch(filter)
			{
			case FILTER_SHOW_ALL:
				tvAllSongs.setTextAppearance(getActivity(), R.style.SlidingMenuTextSelected);
				ivAllSongsIndicator.setVisibility(View.VISIBLE);
				break;
			case FILTER_SHOW_DOWNLOADING_SONGS:
				tvCurrentlyDownloadingSongs.setTextAppearance(getActivity(), R.style.SlidingMenuTextSelected);
				ivCurrentlyDownloadingSongs.setVisibility(View.VISIBLE);
				break;
			case FILTER_SHOW_FLYTE_SONGS:
				tvFlyteSongs.setTextAppearance(getActivity(), R.style.SlidingMenuTextSelected);
				ivFlyteSongsIndicator.setVisibility(View.VISIBLE);
				break;
			case FILTER_SHOW_NOT_DOWNLOADED:
				tvOnlineFlyteSongs.setTextAppearance(getActivity(), R.style.SlidingMenuTextSelected);
				ivOnlineFlyteSongs.setVisibility(View.VISIBLE);
				break;
			case FILTER_SHOW_RECENTLY_ADDED:
				tvRecentlyDownloadedSongs.setTextAppearance(getActivity(), R.style.SlidingMenuTextSelected);
				ivRecentlyDownloadedSongs.setVisibility(View.VISIBLE);
				break;
			case FILTER_SHOW_ON_DEVICE:
				tvOnDeviceSongs.setTextAppearance(getActivity(), R.style.SlidingMenuTextSelected);
				ivOnDeviceSongs.setVisibility(View.VISIBLE);
				break;
			// Any other Filter value leaves no row highlighted, since every row was cleared above.
			default:
				break;
			}
			
			if(shouldNotify)
			{
				final SlidingMenu slidingMenu = FlyteMainPage.instance.getSlidingMenu();
				final Context context = getActivity();
	            // While the menu is open, the event is fired only after it finishes closing. This
	            // keeps the library reload from running during the close.
	            if(slidingMenu.isMenuShowing())
	            {
	            	slidingMenu.setOnClosedListener(new OnClosedListener()
		            {
						@Override
						public void onClosed() 
						{
							EventRegistry.instance.fire(new FilterLibraryEvent(filter));
							
							//Redirect touch back to the fragments
							ViewConfiguration configuration = ViewConfiguration.get(context);
				    		// The paging touch slop is scaled for this device's density through
				    		// the compat helper.
				    		slidingMenu.setTouchSlop(ViewConfigurationCompat.getScaledPagingTouchSlop(configuration));
						}
		            });
	            }
	            else
	            	EventRegistry.instance.fire(new FilterLibraryEvent(filter));
			}
			// Sent for every selection that passes the check above, including the silent restores
			// from onCreateView.
			sendAnalytics(filter);
		}
		
		// Toggling sits outside the change check, so a repeat tap on the active row still closes
		// the menu.
		if(toggleMenu)
			FlyteMainPage.instance.getSlidingMenu().toggle();
	}
	
	/**
	 * Returns all six labels to the unselected style and hides all six indicators; selectOption
	 * relies on this before styling the chosen row.
	 */
	private void deselectAllOptions()
	{
		tvAllSongs.setTextAppearance(getActivity(), R.style.SlidingMenuText);
		tvCurrentlyDownloadingSongs.setTextAppearance(getActivity(), R.style.SlidingMenuText);
		tvFlyteSongs.setTextAppearance(getActivity(), R.style.SlidingMenuText);
		tvOnlineFlyteSongs.setTextAppearance(getActivity(), R.style.SlidingMenuText);
		tvRecentlyDownloadedSongs.setTextAppearance(getActivity(), R.style.SlidingMenuText);
		tvOnDeviceSongs.setTextAppearance(getActivity(), R.style.SlidingMenuText);
		
		ivAllSongsIndicator.setVisibility(View.GONE);
		ivCurrentlyDownloadingSongs.setVisibility(View.GONE);
		ivFlyteSongsIndicator.setVisibility(View.GONE);
		ivOnlineFlyteSongs.setVisibility(View.GONE);
		ivRecentlyDownloadedSongs.setVisibility(View.GONE);
		ivOnDeviceSongs.setVisibility(View.GONE);
	}
}
