/*
 * Adapts a list of library songs to a sticky-header list, grouping rows under the first letter of
 * each title, and reports song clicks to analytics. Row building and click handling come from the
 * base class. Each click override here first runs the base behavior and then sends one tracking
 * event naming the action taken.
 */
package com.flipkart.library.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.external.stickyListHeader.StickyLibrarySongListBaseAdapter;
import com.external.stickyListHeader.StickyListHeadersListView;
import com.flipkart.activities.library.LibraryMainFragment;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.Logger;
import com.flipkart.flyte.R;
import com.flipkart.player.providers.PlayerServiceProvider;
import com.flipkart.storage.components.LibrarySong;
import com.omniture.AppMeasurement;

import java.util.List;
import java.util.Locale;

public class SongListStickyHeadAdapter extends StickyLibrarySongListBaseAdapter {
	private Activity mContext;

	public SongListStickyHeadAdapter(Activity context, List<LibrarySong> track_list, StickyListHeadersListView view, PlayerServiceProvider playerServiceProvider) {
		super(context, track_list, view, playerServiceProvider);
		this.mContext = context;
		this.track_list = track_list;
	}

	/**
	 * Builds and sends one tracking event for the songs tab with the given action. Any exception
	 * thrown while building or sending is caught and dropped, so the calling click handler still
	 * returns normally.
	 */
	private void sendAnalytics(String action) {
		try {
			AnalyticsRequest request = new AnalyticsRequest();
    		request.tracker = new AppMeasurement(mContext.getApplication());
			request.setPageParams(LibraryMainFragment.iSongsTabPageName, LibraryMainFragment.iSongsTabPageType);
			request.setTrackEnqueParams(action);
			request.setTrackEvent("", "o", "Enqueue");
			FlyteAnalytics.sendTrackingData(request);
			Logger.verbose("SongListStickyHeadAdapter", action);
		} catch (Exception e) {

		}
	}

//<editor-fold desc="Public Overrides">
	@Override
	public int getCount() {
		return track_list.size();
	}

	@Override
	public long getHeaderId(int position) {
		// Rows whose titles start with the same letter, ignoring case, get the same id and so
		// share one header. For "abba" and "Angel" both ids are the character code of 'A', which
		// is 65. Titles must be non-empty.
		return track_list.get(position).getTitle().toUpperCase(Locale.US).subSequence(0,1).charAt(0);
	}

	@Override
	public View getHeaderView(int position, View convertView) {
		HeaderViewHolder holder;
		// A recycled header view already carries its holder in its tag, so only a new view is
		// inflated and has its text view looked up.
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mContext.getLayoutInflater().inflate(R.layout.library_list_header, null);
			holder.text = (TextView) convertView.findViewById(R.id.tv_header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		holder.text.setText(track_list.get(position).getTitle().substring(0, 1).toUpperCase(Locale.US));
		return convertView;
	}

	@Override
	public Object getItem(int i) {
		return track_list.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
//</editor-fold>

	@Override
	protected void onAddToQueueClick(View v) {
		super.onAddToQueueClick(v);
		sendAnalytics(LibraryMainFragment.iActionAddToQueue);
	}

	@Override
	protected void onPlaySongClick(View v) {
		super.onPlaySongClick(v);
		sendAnalytics(LibraryMainFragment.iActionPlayFromMenu);
	}

	@Override
	protected void onTrackRowClick(View v) {
		super.onTrackRowClick(v);
		sendAnalytics(LibraryMainFragment.iActionPlayRowClick);
	}

	class HeaderViewHolder {
		TextView text;
	}
}
