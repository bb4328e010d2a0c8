/*
 * Stand-in for the sticky list headers library's list: a ListView that, for a StickyListHeadersAdapter,
 * keeps the header of the first visible row drawn at its top.
 */
package com.external.stickyListHeader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {
	private StickyListHeadersAdapter stickyAdapter;
	private View stickyHeader;

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		stickyAdapter = adapter instanceof StickyListHeadersAdapter ? (StickyListHeadersAdapter) adapter : null;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int first = getFirstVisiblePosition();
		if (stickyAdapter == null || getChildCount() == 0 || first >= stickyAdapter.getCount())
			return;
		stickyHeader = stickyAdapter.getHeaderView(first, stickyHeader);
		stickyHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		stickyHeader.layout(0, 0, getWidth(), stickyHeader.getMeasuredHeight());
		stickyHeader.draw(canvas);
	}
}
