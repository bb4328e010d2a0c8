/*
 * Stand-in for the sticky list headers library: the list row that holds an adapter's row view
 * with its header above it, when the row starts a new header group.
 */
package com.external.stickyListHeader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class HeaderWrapper extends LinearLayout {
	private View header;
	private View row;

	public HeaderWrapper(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/**
	 * Builds the list row for a position, reusing the wrapper and its views when the list hands one back.
	 */
	public static View wrap(StickyListHeadersAdapter adapter, int position, View convertView, View row) {
		HeaderWrapper wrapper = (HeaderWrapper) convertView;
		boolean startsGroup = position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
		wrapper.header = startsGroup ? adapter.getHeaderView(position, wrapper.header) : wrapper.header;
		wrapper.removeAllViews();
		if (startsGroup)
			wrapper.addView(detach(wrapper.header));
		wrapper.row = row;
		wrapper.addView(detach(row));
		return wrapper;
	}

	public static HeaderWrapper of(Context context, View convertView) {
		return convertView instanceof HeaderWrapper ? (HeaderWrapper) convertView : new HeaderWrapper(context);
	}

	public View getRow() {
		return row;
	}

	private static View detach(View view) {
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		return view;
	}
}
