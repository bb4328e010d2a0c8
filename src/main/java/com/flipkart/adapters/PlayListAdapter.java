/*
 * Renders each song of the player queue as a row showing title, album, first artist and duration.
 * The row whose index equals the player service's current position is highlighted. Rows reuse
 * inflated views through a ViewHolder stored as each view's tag. Two shared click listeners, one
 * on the remove button and one on the text block, look up the row's position in the ListView at
 * click time. They then ask the player service to remove that queue index or jump to it, and
 * refresh the list.
 */
package com.flipkart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flipkart.commonlib.Logger;
import com.flipkart.flyte.R;
import com.flipkart.player.providers.PlayerServiceProvider;
import com.flipkart.storage.components.PlayerSong;
import com.flipkart.utils.Utils;
import com.flipkart.utils.ViewUtils;

import java.util.List;

/**
 * A Class for displaying the list of songs in the player queue of the song currently being played
 * 
 */
public class PlayListAdapter extends ArrayAdapter<PlayerSong> 
{
	/**
	 * The same list handed to the superclass. getView reads rows from it by position, and those
	 * positions are the indices passed to removeFromQueue and jumpToAndPlay.
	 */
	private List<PlayerSong> items;
	/**
	 * May be null, or may return a null player service. Every use checks both before calling into
	 * it, so rows still render without a player.
	 */
	private PlayerServiceProvider iServiceProvider;
	private String TAG = "PlayListAdapter";
	
	/**
	 * Standard Constructor
	 * @param context
	 * @param textViewResourceId
	 * @param items
	 * @param iProvider Service Provider
	 */
	public PlayListAdapter(Context context, int textViewResourceId, List<PlayerSong> items, PlayerServiceProvider iProvider) 
	{
		super(context, textViewResourceId, items);
		this.iServiceProvider = iProvider;
		this.items = items;
	}
	
	// Class to hold ListView Objects
	static class ViewHolder {
		ImageView albumArt;
		TextView title;
		TextView artist;
		TextView album;
		TextView duration;
		LinearLayout infotrack;
		LinearLayout rowWrapper;
		LinearLayout rowSelected;
		ImageButton removeBtn;
	}
	
	// Listener for the remove button
	final View.OnClickListener removeListener = new View.OnClickListener() {
		// One listener instance serves every row. The position is looked up from the clicked view
		// rather than stored, so a recycled row acts on the index it currently shows.
		public void onClick(final View v) {
			// Climbs four parents from the button to reach the ListView, so this depth is tied to
			// the nesting in the player_track_row layout.
			final ListView lv = (ListView) v.getParent().getParent().getParent().getParent();
			if(lv != null){
				final int position = ViewUtils.getPositionForView(lv,v);
			    if(iServiceProvider != null && iServiceProvider.getPlayerService() != null){
			    	iServiceProvider.getPlayerService().removeFromQueue(position);
			    }
				// Redraws the rows so the removed song disappears and the highlighted row is
				// recomputed.
				notifyDataSetChanged();
			}
			else
	    		Logger.debug(TAG,"A null listview object was encountered while deleting a song from the playlist");
		}
	};
	
	// Listener to start playing the song on click
	final View.OnClickListener playListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// Uses the same four-level climb as removeListener, so the text block must also sit
			// four levels below the ListView.
			final ListView lv = (ListView) v.getParent().getParent().getParent().getParent();
			if(lv != null){
				final int position = ViewUtils.getPositionForView(lv,v);
			    if(iServiceProvider != null && iServiceProvider.getPlayerService() != null){
			    	iServiceProvider.getPlayerService().jumpToAndPlay(position);
			    }
				// Re-renders the rows so the highlight set in getView follows the new current
				// index.
				notifyDataSetChanged();
			}
			else
	    		Logger.debug(TAG,"A null listview object was encountered while playing a song in the playlist");
		}
	};

	/***
	 * Used to populate the listview with the view items
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		ViewHolder holder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // child views are looked up once.
        if (v == null) {
            LayoutInflater vi =
                (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.player_track_row, null);
            holder = new ViewHolder();
            holder.title = (TextView) v.findViewById(R.id.player_track_title);
            holder.album = (TextView) v.findViewById(R.id.player_track_album);
            holder.artist = (TextView) v.findViewById(R.id.player_track_artists);
            holder.duration = (TextView) v.findViewById(R.id.player_track_length);
            holder.infotrack = (LinearLayout) v.findViewById(R.id.player_track_row_text);
            holder.removeBtn = (ImageButton) v.findViewById(R.id.button_player_remove);
            holder.rowWrapper = (LinearLayout) v.findViewById(R.id.player_track_row_wrap);
            holder.rowSelected = (LinearLayout) v.findViewById(R.id.active_selection);
            // Storing the holder as the tag lets later calls that receive this recycled view skip
            // findViewById.
            v.setTag(holder);
        }
        else {
        	holder = (ViewHolder) v.getTag();
        }

        // A null item leaves the recycled row's previous text, highlight and listeners unchanged.
        final PlayerSong item = items.get(position);
        if (item != null) 
        {
        	if (item.getTitle() != null){
        		holder.title.setText(Utils.titleCase(item.getTitle()));
        	}
        	else
        		holder.title.setText("");
        	
        	if(item.getAlbumName() != null){
        		holder.album.setText(Utils.titleCase(item.getAlbumName()));
        	}
        	else
        		holder.album.setText("");
        	
        	// getArtists() is dereferenced without a null check, so it must return a list, which
        	// may be empty.
        	if (item.getArtists().size() > 0){
        		holder.artist.setText(Utils.titleCase(item.getArtists().get(0))); // Just pick and display the first artist available
        	}
        	else
        		holder.artist.setText("");
        	
        	// A zero duration is shown as blank instead of a formatted time.
        	if (item.getDuration() != 0){
        		holder.duration.setText(Utils.makeTime(item.getDuration()));
        	}
        	else 
        		holder.duration.setText("");
        	
        	// The row matching the player's current index gets the selected backgrounds. Every
        	// other row is reset to the normal ones, because a recycled view may still carry the
        	// selected background.
        	if(iServiceProvider != null && iServiceProvider.getPlayerService() != null && iServiceProvider.getPlayerService().getCurrent() == position){
        		holder.rowWrapper.setBackgroundResource(R.drawable.bg_gradient07_selected);
        		holder.rowSelected.setBackgroundResource(R.drawable.bg_gradient11_selected);
        	}
        	else
        	{
        		holder.rowWrapper.setBackgroundResource(R.drawable.bg_gradient07);
        		holder.rowSelected.setBackgroundResource(R.drawable.bg_gradient11);
        	}
        		
        	// Both listeners are reattached on every bind, including recycled rows, and both are
        	// the adapter's shared instances.
        	holder.removeBtn.setOnClickListener(removeListener);
        	holder.infotrack.setOnClickListener(playListener);
        }
        return v;
	}
}
