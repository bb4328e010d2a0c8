/*
 * Renders artist search results as rows showing a title-cased name and a combined track and album
 * count line. While more results are pending, the last row turns into a loading indicator and the
 * end-of-list listener is notified. A shared click listener finds the clicked row's position and
 * passes that artist's track link to the registered click listener. Views are recycled through a
 * ViewHolder kept in each row's tag.
 */
package com.flipkart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flipkart.components.Contributor;
import com.flipkart.flyte.R;
import com.flipkart.fragments.adapters.SearchListArrayAdapter;
import com.flipkart.listeners.onEndOfListListener;
import com.flipkart.listeners.onListClickListener;
import com.flipkart.utils.GlobalStrings;
import com.flipkart.utils.Utils;
import com.flipkart.utils.ViewUtils;

import java.util.List;

/**
 * Artist Album adapter for array adapter
 * 
 *
 */
public class artistListAdapter extends SearchListArrayAdapter<Contributor> {

	private List<Contributor> items;
	private onEndOfListListener listener = null;
	private onListClickListener listClick = null;

	public artistListAdapter(Context context, int textViewResourceId, List<Contributor> items) {
		super(context, textViewResourceId, items);
		this.items = items;
	}

	/**
	 * ViewHolder immediate access data cache
	 *
	 */
	// Class to hold ListView Objects
	static class ViewHolder {
		TextView name;
		TextView track_cnt;
		LinearLayout rowWrap;
		LinearLayout listLoadingView;
	}

	@Override
	public int getCount() 
	{
		return super.getCount();
	}

	// Listener to perform action
	final View.OnClickListener goThroughListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// Takes the view two parents up from the row wrapper as the ListView, which ties this
			// code to the artist_list_row nesting.
			final ListView lv = (ListView) v.getParent().getParent();
			final int position = ViewUtils.getPositionForView(lv,v);
			// A position of -1 is skipped. Any other position passes the artist's track href to
			// the listener, so setOnListClickListener must be called first.
			if(position != -1){
				listClick.onListClick(items.get(position).getTrack_href());
			}
		}
	};

	/**
	 * @see android.widget.ArrayAdapter#getFilter()
	 */
	public Filter getFilter() {
		return super.getFilter();
	}

	/**
	 * @see android.widget.ArrayAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi =
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.artist_list_row, null);
			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.artist_list_title);
			holder.track_cnt = (TextView) v.findViewById(R.id.cnt_tracks);
			holder.rowWrap = (LinearLayout) v.findViewById(R.id.artist_list_row_wrap);
			holder.listLoadingView = (LinearLayout)v.findViewById(R.id.loading_list);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}

		final Contributor item = items.get(position);
		if (item != null) 
		{
			if (holder.name != null && item.getName() != null)
				holder.name.setText(Utils.titleCase(item.getName()));
			else
				holder.name.setText("");
			
			String str;
			// Counts are strings, and an empty one is shown as 0. For example, with track count
			// "12" and album count "", the line reads the tracks label and ": 12", then a space,
			// the albums label and ": 0". Both getters must return non-null strings.
			if(item.getTrack_count().length() > 0)
				 str = GlobalStrings.tracks.getStringVal() + ": " + Utils.titleCase(item.getTrack_count());
			else
				str = GlobalStrings.tracks.getStringVal() + ": 0";
			
			if(item.getAlbum_count().length() > 0)
				str += " " + GlobalStrings.albums.getStringVal() + ": " + Utils.titleCase(item.getAlbum_count());
			else
				str += " " + GlobalStrings.albums.getStringVal() + ": 0";
			
			
			holder.track_cnt.setText(str);
		}
			
		// This requires more than one item, the final position and hasMoreResults from the
		// superclass. When all three hold, the content is hidden, the loading view is shown and
		// onListComplete fires. It fires again each time that last row is bound.
		if (items.size() > 1 && position == (items.size()-1) && hasMoreResults)
		{
			// Trigger listener
			if(listener != null)
				listener.onListComplete();
			holder.rowWrap.setVisibility(View.GONE);
			holder.listLoadingView.setVisibility(View.VISIBLE);
		}
		else
		{
			// Restores normal visibility for recycled rows that earlier served as the loading row.
			holder.rowWrap.setVisibility(View.VISIBLE);
			holder.listLoadingView.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * Function to set end of list view listener
	 * @param iListener
	 */
	public void setOnEndOfListListener(onEndOfListListener iListener){
		this.listener = iListener;
	}
	
	/**
	 * Function to set artist item click listener
	 * @param iListener
	 */
	public void setOnListClickListener(onListClickListener iListener){
		this.listClick = iListener;
	}
}
