/*
 * Adapter base for the library song list whose rows carry sticky group headers. Subclasses give
 * each position a header id and a header view. getView reuses or creates a HeaderWrapper from the
 * recycled view, lets getListView fill the wrapper's row, and returns what HeaderWrapper.wrap
 * builds from the adapter, position, wrapper and row.
 */
package com.external.stickyListHeader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.flipkart.library.adapters.LibrarySongListBaseAdapter;
import com.flipkart.player.providers.PlayerServiceProvider;
import com.flipkart.storage.components.LibrarySong;

import java.util.List;

/**
 * The library's song list adapter with sticky headers: each row from getListView carries its
 * group's header where a new group starts.
 */
public abstract class StickyLibrarySongListBaseAdapter extends LibrarySongListBaseAdapter implements StickyListHeadersAdapter {
	/**
	 * Kept for HeaderWrapper.of, which needs an Activity rather than the list's context.
	 */
	private final Activity context;

	public StickyLibrarySongListBaseAdapter(Activity context, List<LibrarySong> track_list, StickyListHeadersListView listView, PlayerServiceProvider playerServiceProvider) {
		super(context, track_list, listView, playerServiceProvider);
		this.context = context;
	}

	public abstract long getHeaderId(int position);

	public abstract View getHeaderView(int position, View convertView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HeaderWrapper wrapper = HeaderWrapper.of(context, convertView);
		// getListView is given the row held inside the wrapper, not convertView itself, as the
		// view it may reuse.
		return HeaderWrapper.wrap(this, position, wrapper, getListView(position, wrapper.getRow()));
	}
}
