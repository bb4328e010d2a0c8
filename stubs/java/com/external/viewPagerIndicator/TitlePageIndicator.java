/*
 * Stand-in for the view pager indicator's title strip: shows the current page's title (from the
 * pager adapter's getPageTitle) with its neighbours, follows the pager, and hands on its page events.
 */
package com.external.viewPagerIndicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class TitlePageIndicator extends TextView implements PageIndicator {

	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	/**
	 * There is no check that the pager has an adapter: the library throws IllegalStateException in
	 * that case, while here the text is just cleared.
	 */
	public void setViewPager(ViewPager view) {
		pager = view;
		pager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	public void setCurrentItem(int item) {
		pager.setCurrentItem(item);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void notifyDataSetChanged() {
		PagerAdapter adapter = pager == null ? null : pager.getAdapter();
		if (adapter == null || adapter.getCount() == 0) {
			setText("");
			return;
		}
		int current = pager.getCurrentItem();
		StringBuilder titles = new StringBuilder();
		if (current > 0)
			titles.append(adapter.getPageTitle(current - 1)).append("   ");
		titles.append(adapter.getPageTitle(current));
		if (current < adapter.getCount() - 1)
			titles.append("   ").append(adapter.getPageTitle(current + 1));
		setText(titles.toString());
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	public void onPageSelected(int position) {
		notifyDataSetChanged();
		if (listener != null)
			listener.onPageSelected(position);
	}

	public void onPageScrollStateChanged(int state) {
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}
}
