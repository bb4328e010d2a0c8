/*
 * Stand-in for the sticky list headers library: what a list adapter gives for its headers. Rows
 * whose header id differs from the row before carry the header above them.
 */
package com.external.stickyListHeader;

import android.view.View;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {
	long getHeaderId(int position);

	View getHeaderView(int position, View convertView);
}
