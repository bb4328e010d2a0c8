/*
 * Backs a sticky-header list of library albums, grouping rows by the upper-cased first letter of
 * each title and offering those letters as fast-scroll sections. Each row can be expanded to show
 * play and add-to-queue buttons, with only one row expanded at a time. That state lives in
 * expandedRowId and closingRowId and is applied when getView next runs after notifyDataSetChanged.
 * Button clicks map the clicked view back to a position, load that album's songs under the
 * adapter's filter, hand the playable ones to the player service, collapse the row and send an
 * analytics event.
 */
package com.flipkart.library.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.external.stickyListHeader.StickyListHeadersBaseAdapter;
import com.external.stickyListHeader.StickyListHeadersListView;
import com.flipkart.activities.FlyteMainPage;
import com.flipkart.activities.library.LibraryMainFragment;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.ErrorType;
import com.flipkart.commonlib.Logger;
import com.flipkart.flyte.R;
import com.flipkart.library.AlbumRowClickListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.player.providers.PlayerServiceProvider;
import com.flipkart.service.PlayerService;
import com.flipkart.storage.StorageId;
import com.flipkart.storage.StorageManager;
import com.flipkart.storage.components.LibraryAlbum;
import com.flipkart.storage.components.LibrarySong;
import com.flipkart.storage.components.PlayerSong;
import com.flipkart.utils.DrawableBackgroudDownloader;
import com.flipkart.utils.ImageUtils;
import com.flipkart.utils.ViewUtils;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AlbumListAdapter extends StickyListHeadersBaseAdapter implements SectionIndexer {

	private Activity mContext;
	private List<LibraryAlbum> album_list;
	private StickyListHeadersListView listView;
	/**
	 * Position of the row whose detail panel is shown, or -1 when no row is expanded.
	 */
	private int expandedRowId;
	/**
	 * Position of the row that was expanded before the latest toggle, so getView can hide its
	 * panel; set back to -1 once that row is drawn closed.
	 */
	private int closingRowId;
	private PlayerServiceProvider iServiceProvider;
	/**
	 * Maps each section letter to the first list position seen with that letter; rebuilt whenever
	 * the album list is set.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Section letters in ascending String order, as returned to the fast-scroll index.
	 */
	private String[] sections;
	/**
	 * Passed to StorageManager each time an album's songs are fetched, so the enqueued songs
	 * follow the same filter as the list.
	 */
	private StorageManager.Filter filter;
	private AlbumRowClickListener albumRowClickListner;
	/**
	 * Shown while a URL image loads and for albums with neither file nor URL art.
	 */
	private Drawable placeHolder;

	public AlbumListAdapter(Activity context, List<LibraryAlbum> album_list, StickyListHeadersListView list,
							PlayerServiceProvider callback, StorageManager.Filter filter) {
		super(context);
		this.mContext 		   = context;
		this.album_list 	   = album_list;
		this.listView 		   = list;
		this.expandedRowId 	   = -1;
		this.closingRowId 	   = -1;
		this.iServiceProvider = callback;
		this.filter 		   = filter;
		// Must run after album_list is assigned because it reads it; it also rewrites empty
		// titles, which the header methods rely on when they take the first character.
		initializeScrollIndexing();
		placeHolder = context.getResources().getDrawable(R.drawable.placeholder60);
	}

	/**
	 * PLAY_ALBUM replaces the queue and starts at the first track; ALBUM_IN_QUEUE appends and
	 * starts playback only when the queue was empty.
	 */
	private enum EnqueueAction {PLAY_ALBUM, ALBUM_IN_QUEUE}

	/**
	 * A position of -1 means the clicked view could not be mapped to a row, and nothing is done.
	 * Any exception from the lookup, storage or player is caught, shown as an enqueue-error toast
	 * and logged with the album title when known; the list is refreshed in both the success and
	 * failure paths.
	 */
	private void addSongToList(int position, EnqueueAction actionType) {
		
		if (position != -1) {
			LibraryAlbum album = null;
			PlayerService player = null;
			try {
				album = album_list.get(position);
				int songCount = 0;
				List<LibrarySong> songList = StorageManager.getLibrarySongsByAlbum(album.getStorageId(), this.mContext, filter);
				List<PlayerSong> playerTrackList = new ArrayList<PlayerSong>();
				addToPlayerSongList(playerTrackList , songList);
				// Counts only playable songs. Example: an album of 10 songs with 3 unplayable
				// gives a short toast for the 3, then 7 tracks are sent to the player; if all 10
				// are unplayable, songCount is 0 and the no-offline-songs toast is shown.
				songCount = playerTrackList.size();
				if (songCount != 0) {
					if(iServiceProvider!= null)
						player = iServiceProvider.getPlayerService();
					if (player != null) {
						switch (actionType) {
							case PLAY_ALBUM:
								player.clearQueue();
								player.enqueueList(playerTrackList, false);
								player.jumpToAndPlay(0);
								if (mContext != null) {
									String message = String.format(Messages.getMessageFor(Messages.Types.PLAYING_SONGS), songCount);
									Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
								}
								break;
							case ALBUM_IN_QUEUE:
								// Read before appending so that an empty queue (size 0) triggers
								// playback from index 0, which is then the first of the newly
								// added tracks; a non-empty queue gets no jump.
								int initialQueueSize = player.getTotalTracksInQueue();
								player.enqueueList(playerTrackList, false);
								if(initialQueueSize == 0) {
									player.jumpToAndPlay(0);
								}
								if (mContext != null) {
									String message = String.format(Messages.getMessageFor(Messages.Types.QUEUED_SONGS), songCount);
									Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
								}
								break;
						}
					} else {
						if (mContext != null) {
							Toast.makeText(this.mContext, Messages
									.getMessageFor(Messages.Types.SONG_ENQUEUE_ERROR), Toast.LENGTH_LONG).show();
						}
					}
				} else {
					if (mContext != null) {
						Toast.makeText(this.mContext, Messages
								.getMessageFor(Messages.Types.SONGS_NO_OFFLINE_SONGS_FOUND), Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				if (mContext != null) {
					Toast.makeText(this.mContext, Messages
							.getMessageFor(Messages.Types.SONG_ENQUEUE_ERROR), Toast.LENGTH_LONG).show();
				}
				Map<String, Object> errorMap = new HashMap<String, Object>();
				errorMap.put("Message" , "Enqueing songs error");
				if (album != null) {
					errorMap.put("Album_Name", album.getTitle());
				}
				ErrorReporter.logError(ErrorType.Library, errorMap, e);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends converted playable songs to the given list in album order and counts the rest; a
	 * single short toast reports that count followed by the message text, e.g. "3 " plus the
	 * message.
	 */
	private void addToPlayerSongList(List<PlayerSong> currPlayerTrackList , List<LibrarySong> songList) {
		int numNotPlayable = 0;
		for (int i = 0; i < songList.size(); i++) {
			if (songList.get(i).isPlayable()) {
				currPlayerTrackList.add(StorageManager.convertLibrarySongToPlayerSong(songList.get(i)));
			}else{
				numNotPlayable++;
			}
		}
		if(numNotPlayable > 0 && mContext != null) {
			Toast.makeText(mContext, numNotPlayable + " " + Messages.getMessageFor(Messages.Types.SONGS_ONLINE_AVAILABLE), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each letter is recorded only at its first occurrence, so alphaIndexer holds the lowest
	 * position for that letter. Example: titles "beta", "Abba", "Bach" give {B:0, A:1} and
	 * sections ["A","B"]. The mapping points to the start of a contiguous block only when the list
	 * is already ordered by title.
	 */
	private void initializeScrollIndexing() {
		alphaIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < album_list.size(); i++) {
			LibraryAlbum album = album_list.get(i);
			// The replacement is made on the album object itself, so the row text and header show
			// "Unknown", and taking the first character below has a character to take.
			if (album.getTitle().equals("")) {
				album.setTitle("Unknown");
			}
			// Locale.US keeps the upper-casing independent of the device locale, so letters such
			// as 'i' map the same way everywhere.
			String s = album.getTitle().substring(0, 1).toUpperCase(Locale.US);

			if (!alphaIndexer.containsKey(s)) {
				alphaIndexer.put(s, i);
			}
		}
		Set<String> sectionLetters = alphaIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];

		for (int i = 0; i < sectionList.size(); i++) {
			sections[i] = sectionList.get(i);
		}
	}

	/**
	 * Builds an enqueue tracking event for the albums tab page and sends it; any exception inside
	 * is caught and dropped, so it does not reach the click handler that called it.
	 */
	private void sendAnalytics(String action) {
		try {
			AnalyticsRequest dataRequest = new AnalyticsRequest();
			dataRequest.tracker = new AppMeasurement(mContext.getApplication());
			dataRequest.setPageParams(LibraryMainFragment.iAlbumsTabPageName,LibraryMainFragment.iAlbumsTabPageType);
			dataRequest.setTrackEnqueParams(action);
			dataRequest.setTrackEvent("", "o", "Enqueue");
			FlyteAnalytics.sendTrackingData(dataRequest);
			Logger.verbose("AlbumListAdapter", action);
		} catch (Exception ex) {
		}
	}

	@Override
	public int getCount() {
		return album_list.size();
	}

	@Override
	public long getHeaderId(int position) {
		LibraryAlbum rowItem = album_list.get(position);		
		CharSequence headerText = rowItem.getTitle().toUpperCase(Locale.US).subSequence(0, 1);
		return headerText.charAt(0);
	}

	@Override
	public View getHeaderView(int position, View convertView) {
		HeaderViewHolder holder;
		// The inflated header view is reused through its holder, so findViewById runs once per
		// header view rather than on every bind.
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mContext.getLayoutInflater().inflate(R.layout.library_list_header, null);
			holder.text = (TextView) convertView.findViewById(R.id.tv_header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		CharSequence headerText = album_list.get(position).getTitle().substring(0, 1).toUpperCase(Locale.US);
		holder.text.setText(headerText);
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return album_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the first position stored for that letter; a section index past the end gives
		// position 0.
		if (section < sections.length) {
			return alphaIndexer.get(sections[section]);
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		// Linear search for the row's letter in sections; when no section matches, the result is
		// sections.length.
		CharSequence caption = album_list.get(position).getTitle().substring(0, 1).toUpperCase(Locale.US);
		while (section < sections.length && sections[section].equals(caption) == false) {
			section++;
		}
		return section;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public View getView(int position, View convertView) {
		ViewHolder holder;

		// A recycled row keeps its ViewHolder in the tag, so the lookups below run only for newly
		// inflated rows.
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(R.layout.item_allalbums, null);
			holder 	 		   	  = new ViewHolder();
			holder.extendRowIndicator 		 = (LinearLayout) convertView.findViewById(R.id.ll_expander);
			holder.leftRow 		= (LinearLayout) convertView.findViewById(R.id.ll_left_row);					
			holder.rowDetails 	= (RelativeLayout) convertView.findViewById(R.id.rl_row_detail);
			holder.rowshadow 	 		   = (ImageView) convertView.findViewById(R.id.iv_rowdropshadow);
			holder.art 					   = (ImageView) convertView.findViewById(R.id.iv_albumart);
			holder.name 	   			   = (TextView) convertView.findViewById(R.id.tv_song);
			holder.artists 				   = (TextView) convertView.findViewById(R.id.tv_artist);
			holder.add_to_queue 		   = (Button) convertView.findViewById(R.id.add_to_queue);
			holder.play_album 			   = (Button) convertView.findViewById(R.id.play_album);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LibraryAlbum albumitem = album_list.get(position);
		if (albumitem != null) {
			holder.name.setText(albumitem.getTitle());
			// File art is looked up in the shared image cache by the serialized StorageId; on a
			// miss the file is decoded, cached and shown, and if there is no id or decoding
			// returned null the placeholder is shown. Exceptions here are logged and the rest of
			// the row is still bound.
			if (albumitem.getImageType() == LibraryAlbum.TImageType.EImageTypeFile) {
				try {
					if (FlyteMainPage.instance.getImageCache().get(albumitem.getStorageId().serialize()) != null) {
						holder.art.setImageBitmap((Bitmap) FlyteMainPage.instance.getImageCache()
								.get(albumitem.getStorageId().serialize()));
					} else {
						// Both dimensions use the device-adjusted size returned for 60, so the
						// decoder can sample the image down to about that size.
						int requiredImageSize = appSettings.instance.getResolutionByDevice(60);
						Bitmap decodedImage = ImageUtils.decodeSampledBitmapFromFile(albumitem.getImageLocation(),
								requiredImageSize,
								requiredImageSize);
						StorageId storageId = null;
						if(albumitem != null && (storageId = albumitem.getStorageId()) != null && decodedImage != null) {
							String imageKey = storageId.serialize();
							if (imageKey != null) {
								FlyteMainPage.instance.getImageCache().put(imageKey, decodedImage);
								holder.art.setImageBitmap(decodedImage);
							}
						} else {
							holder.art.setImageResource(R.drawable.placeholder60);
						}
					}
				} catch (Exception ex) {
                    ErrorReporter.logError(ex);
				}
			} else if (albumitem.getImageType() == LibraryAlbum.TImageType.EImageTypeUrl) {
				// URL art is fetched in the background, with placeholder passed in for the view
				// while it loads.
				DrawableBackgroudDownloader.instance.loadDrawable(albumitem.getImageLocation(), holder.art, placeHolder);
			} else {
				holder.art.setImageDrawable(placeHolder);
			}
			List<String> artist = albumitem.getArtists();
			// Only the first artist is shown; an empty list clears the text so a recycled row does
			// not keep the previous album's artist.
			if (artist.size() > 0) {
				holder.artists.setText(artist.get(0));
			} else {
				holder.artists.setText("");
			}
		}

		// Recycled views may carry any earlier visibility, so every branch sets the panel and
		// shadow explicitly. The middle branch hides the row that was open before the latest
		// toggle and clears closingRowId once it is drawn closed.
		if (position == expandedRowId) {
			// expand this row
			holder.rowDetails.setVisibility(View.VISIBLE);
			holder.rowshadow.setVisibility(View.VISIBLE);
		} else if (holder.rowDetails.getVisibility() == View.VISIBLE && closingRowId == position) {
			// close previously expanded row
			closingRowId = -1;
			holder.rowDetails.setVisibility(View.GONE);
			holder.rowshadow.setVisibility(View.GONE);
		} else {
			// let us hide the row not be expanded
			holder.rowDetails.setVisibility(View.GONE);
			holder.rowshadow.setVisibility(View.GONE);
		}

		holder.extendRowIndicator.setVisibility(View.VISIBLE);

        // The same listener instances serve every row; each one finds its row through
        // ViewUtils.getPositionForView at click time rather than holding a position, since a
        // recycled view is bound to different positions.
        holder.extendRowIndicator.setOnClickListener(expandClickListener);
        holder.leftRow.setOnClickListener(rowClickListener);
        holder.art.setOnClickListener(rowClickListener);
		holder.add_to_queue.setOnClickListener(addToQueueListener);
		holder.play_album.setOnClickListener(playAlbumListener);

		return convertView;
	}

	static class ViewHolder {
		ImageView art;
		TextView name;
		TextView artists;
		LinearLayout extendRowIndicator;
		RelativeLayout rowDetails;
		ImageView rowshadow;
		LinearLayout leftRow;
		Button add_to_queue;
		Button play_album;
	}

	class HeaderViewHolder {
		TextView text;
	}


    /**
     * Toggles expansion. Example: with row 4 expanded, tapping row 7 gives closingRowId 4 and
     * expandedRowId 7; tapping row 7 again gives closingRowId 7 and expandedRowId -1.
     */
    final View.OnClickListener expandClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = ViewUtils.getPositionForView(listView, view);
            closingRowId = expandedRowId;
            expandedRowId = (position == expandedRowId) ? -1 : position;
            notifyDataSetChanged();
        }
    };

     final View.OnClickListener rowClickListener     = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onRowClick(view);
        }
     };

     final View.OnClickListener addToQueueListener   = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onAddToQueueClick(view);
        }
     };

    final View.OnClickListener playAlbumListener     = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onPlayAlbumClick(view);
        }
    };

    /**
     * The position is taken from the view before the row is collapsed, then any expanded row is
     * closed and the list redrawn before the analytics event is sent.
     */
    protected void onAddToQueueClick(View view) {
        addSongToList(ViewUtils.getPositionForView(listView, view), EnqueueAction.ALBUM_IN_QUEUE);
        closingRowId = expandedRowId;
        expandedRowId = -1;
        notifyDataSetChanged();
        sendAnalytics(LibraryMainFragment.iActionAddToQueue);
    }

    /**
     * Same sequence as onAddToQueueClick but replaces the queue and records the play-from-menu
     * action.
     */
    protected void onPlayAlbumClick(View view) {
        addSongToList(ViewUtils.getPositionForView(listView, view), EnqueueAction.PLAY_ALBUM);
        closingRowId = expandedRowId;
        expandedRowId = -1;
        notifyDataSetChanged();
        sendAnalytics(LibraryMainFragment.iActionPlayFromMenu);
    }

    /**
     * Forwards the album's StorageId to the listener set through setAlbumRowClickListner, which is
     * read here without a null check, so it has to be set before rows can be tapped.
     */
    protected void onRowClick(View view) {
        int position = ViewUtils.getPositionForView(listView, view);
        if (position != -1) {

            LibraryAlbum album = album_list.get(position);
            albumRowClickListner.onAlbumRowClick(album.getStorageId());
        }
    }
	
    /**
     * The list reference is replaced and the section index is rebuilt for the new list.
     */
    public void replaceAlbumList(List<LibraryAlbum> albumsList) {
    	// Only swaps the reference and rebuilds the section index; the list shows the new albums
    	// after updateAdapter or notifyDataSetChanged is called.
    	this.album_list = albumsList;
    	initializeScrollIndexing();
    }

	public void setAlbumRowClickListner(AlbumRowClickListener albumRowClickListner) {
		this.albumRowClickListner = albumRowClickListner;
	}

	/**
	 * Posts the refresh to the activity's UI thread, so this method can be called from a
	 * background thread.
	 */
	public void updateAdapter() {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
}
