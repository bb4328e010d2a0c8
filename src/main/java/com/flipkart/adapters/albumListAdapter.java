/*
 * Renders album search results as rows with title, artist and a thumbnail loaded through a
 * background downloader. While the inherited hasMoreResults flag is set, the last row becomes a
 * loading indicator and an end-of-list listener is notified so more results can be fetched.
 * Clicking a row climbs to the ListView, finds the row's position and passes that album's id to
 * the registered click listener. Views are recycled through a ViewHolder kept in each row's tag.
 */
package com.flipkart.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.components.LandingPageAlbum;
import com.flipkart.components.Size;
import com.flipkart.flyte.R;
import com.flipkart.fragments.adapters.SearchListArrayAdapter;
import com.flipkart.listeners.onEndOfListListener;
import com.flipkart.listeners.onListClickListener;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.DrawableBackgroudDownloader;
import com.flipkart.utils.Utils;
import com.flipkart.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Album adapter for array adapter
 * 
 *
 */
public class albumListAdapter extends SearchListArrayAdapter<LandingPageAlbum> {

	private List<LandingPageAlbum> items;
	/**
	 * Size and string pairs passed to prepareImageUrl to choose each row's thumbnail URL.
	 */
	private List<Pair<Size,String>> iImageRes;     // Image Resolution
	private onEndOfListListener listener = null;
	/**
	 * Loaded once in the constructor and passed to the downloader for every row as its
	 * placeholder.
	 */
	private Drawable placeHolder;
	private onListClickListener listClick = null;


	public albumListAdapter(Context context, int textViewResourceId, List<LandingPageAlbum> items, List<Pair<Size,String>> iImageRes, List<Pair<Size,String>> list) {
		super(context, textViewResourceId, items);
		this.items = items;
		placeHolder = context.getResources().getDrawable(R.drawable.placeholder60);
		this.iImageRes = iImageRes;
	}

	/**
	 * ViewHolder immediate access data cache
	 *
	 */
	// Class to hold ListView Objects
	static class ViewHolder {
		ImageView albumArt;
		TextView album;
		TextView artist;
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
			// Goes up two parents from the row wrapper to reach the ListView, so this depth is
			// tied to the album_list_row layout.
			final ListView lv = (ListView) v.getParent().getParent();
			final int position = ViewUtils.getPositionForView(lv,v);
			// Negative positions are ignored. Otherwise the album id at that position goes to the
			// listener set through setOnListClickListener, so that listener must be set before
			// rows are clicked.
			if(position >= 0){
				listClick.onListClick(items.get(position).getId());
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
			v = vi.inflate(R.layout.album_list_row, null);
			holder = new ViewHolder();
			holder.album = (TextView) v.findViewById(R.id.album_list_title);
			holder.artist = (TextView) v.findViewById(R.id.album_list_artists);
			holder.albumArt = (ImageView) v.findViewById(R.id.album_list_artwork);
			holder.rowWrap = (LinearLayout) v.findViewById(R.id.album_list_row_wrap);
			holder.listLoadingView = (LinearLayout)v.findViewById(R.id.loading_list);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}

		final LandingPageAlbum item = items.get(position);
		if (item != null) 
		{
			if (holder.album != null && item.getTitle() != null)
				holder.album.setText(Utils.titleCase(item.getTitle()));
			else
				holder.album.setText("");
			if (holder.artist != null && item.getArtist() != null)
				holder.artist.setText(Utils.titleCase(item.getArtist()));
			else
				holder.artist.setText("");
			holder.rowWrap.setOnClickListener(goThroughListener);

			try {
				// The 60 request is turned into a device-specific resolution before
				// prepareImageUrl picks the URL. If encoding fails, the error is logged and no
				// download is started for this row.
				final String thumbUrl = LandingPageAlbum.prepareImageUrl(item.getImage(),iImageRes, appSettings.instance.getResolutionByDevice(60));
				DrawableBackgroudDownloader.instance.loadDrawable(thumbUrl, holder.albumArt, placeHolder);
			} catch (UnsupportedEncodingException e) {
				ErrorReporter.logError(e);
			}
		}

		// The last row becomes a loading indicator only when there are at least two items and more
		// results are pending. With 20 items, binding position 19 hides its content, shows the
		// loading view and fires onListComplete. A one-item list never triggers it.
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
			// Both views are reset here because a recycled row may have been the loading row
			// earlier.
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
	 * Function to set album item click listener
	 * @param iListener
	 */
	public void setOnListClickListener(onListClickListener iListener) {
		this.listClick = iListener;
	}
}
