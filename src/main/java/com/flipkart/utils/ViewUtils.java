/*
 * Returns a list item's adapter position for a view, yielding ListView.INVALID_POSITION when
 * either argument is null or the lookup throws NullPointerException.
 */
package com.flipkart.utils;

import android.view.View;
import android.widget.ListView;

public class ViewUtils {

	public static int getPositionForView(ListView listView, View view) {
		int pos = ListView.INVALID_POSITION;
		try {
			if (listView != null && view != null)
					pos = listView.getPositionForView(view);
		} 
		catch (NullPointerException e) {
			pos = ListView.INVALID_POSITION;
		}
		return pos;
	}
}
