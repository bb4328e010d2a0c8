/*
 * Stand-in for the sticky list headers library's base adapter: subclasses give rows through
 * getView(int, View) and headers through getHeaderId and getHeaderView; the rows handed to the
 * list carry their group's header where a new group starts.
 */
package com.external.stickyListHeader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class StickyListHeadersBaseAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private final Context context;

	public StickyListHeadersBaseAdapter(Context context) {
		this.context = context;
	}

	public abstract View getHeaderView(int position, View convertView);

	public abstract long getHeaderId(int position);

	protected abstract View getView(int position, View convertView);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		HeaderWrapper wrapper = HeaderWrapper.of(context, convertView);
		return HeaderWrapper.wrap(this, position, wrapper, getView(position, wrapper.getRow()));
	}
}
