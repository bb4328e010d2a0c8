/*
 * Drives a filter bar made of a wrapper layout, a button and a text view supplied by the caller.
 * prepareFilterButtonWithFilters shows the result count and, when filter options exist, makes the
 * button open a dialog that lists them; picking one sends EEventFilterSelected to the observer.
 * prepareFilterButtonForReset shows the active filter instead and makes the button send
 * EEventFilterCleared. The observer is set separately through setObserver, and events are skipped
 * while it is null.
 */
package com.flipkart.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flipkart.flyte.R;
import com.flipkart.utils.FkDialogHelper;
import com.flipkart.utils.GlobalStrings;

public class FilterViewHandler {
	
	/**
	 * Receives filter events; arg is the chosen SearchFilterElement for EEventFilterSelected and
	 * null for EEventFilterCleared.
	 */
	public interface FilterViewHandlerObserver {
		public enum TFilterEvent{
			EEventFilterSelected,
			EEventFilterCleared;
		}
		
		public void offerFilterFragmentEvent(FilterViewHandler sender, TFilterEvent event, Object arg);
	}
	
	protected LinearLayout iFilterWrapper;
	protected Button iFilterLanguages;
	protected TextView iFilterText;
	
	protected FilterViewHandlerObserver iObserver;
	
	public FilterViewHandler(LinearLayout aFilterViewLayout, Button aFilterButton, TextView aTextView) {
		iFilterWrapper = aFilterViewLayout;
		iFilterLanguages = aFilterButton; 
		iFilterText = aTextView;
	}
	
	/**
	 * Builds two arrays aligned by index: display labels such as "Pop (12)" made from each
	 * element's name and count, and the matching hrefs. A filter with no elements gives two empty
	 * arrays.
	 */
	protected Pair<String[], String[]> buildFilterList(SearchFilter sf) {
		String[] options = new String[sf.getFilterElements().size()];
		String[] hrefs = new String[sf.getFilterElements().size()];

		for (int counter = 0; counter < options.length; counter++) {
			SearchFilterElement e = (SearchFilterElement) sf.getFilterElements()
					.get(counter);
			options[counter] = e.getName() + " (" + e.getCount() + ")";
			hrefs[counter] = e.getHref();
		}

		return new Pair<String[], String[]>(options, hrefs);
	}
	
	public void hideFilterLayout(){
		iFilterWrapper.setVisibility(View.GONE);
	}
	
	public void prepareFilterButtonForReset(final AppliedFilter tFilter, int resultCount) {

		// For 42 results, the text becomes the totalResults string followed by ": 42, Filter: "
		// and the filter's value.
		String resultString = ((GlobalStrings) GlobalStrings.totalResults).getStringVal()
				+ ": " + resultCount;
		iFilterWrapper.setVisibility(View.VISIBLE);
		iFilterLanguages.setVisibility(View.VISIBLE);
		resultString += ", Filter: " + tFilter.getValue();
		
		iFilterText.setText(resultString);
		iFilterLanguages.setEnabled(true);
		iFilterLanguages.setText(((GlobalStrings) GlobalStrings.reset)
				.getStringVal());
		// Clears the refine icon that prepareFilterButtonWithFilters may have set, because the
		// same button serves both modes.
		iFilterLanguages.setCompoundDrawables(null, null, null, null);
		iFilterLanguages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (iObserver != null) iObserver.offerFilterFragmentEvent(FilterViewHandler.this, FilterViewHandlerObserver.TFilterEvent.EEventFilterCleared, null);
			}

		});
	}
	
	public void prepareFilterButtonWithFilters(final SearchFilter tFilter, int resultCount, 
			final Context tContext) {
		
		String resultString = ((GlobalStrings) GlobalStrings.totalResults).getStringVal()
				+ ": " + resultCount;
		if (tFilter.getFilterElements().size() != 0) {
			iFilterWrapper.setVisibility(View.VISIBLE);
			iFilterLanguages.setVisibility(View.VISIBLE);
			iFilterText.setText(resultString);
			iFilterLanguages.setEnabled(true);
			iFilterLanguages.setText(((GlobalStrings) GlobalStrings.refineSearch)
					.getStringVal());
			Drawable dr = tContext.getResources().getDrawable(
					R.drawable.icon_refinefilter);
			iFilterLanguages.setCompoundDrawablesWithIntrinsicBounds(null, null, dr,
					null);
			iFilterLanguages.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the list only when the clicked view has the filter_language id, so the
					// button passed in must carry that id.
					if (v.getId() == Integer.valueOf(R.id.filter_language).intValue()) {
						showFilterList(tFilter, tContext);
					}
				}

			});
		} else {
			// With no filter options the bar still shows the count, but the button is hidden.
			iFilterWrapper.setVisibility(View.VISIBLE);
			iFilterLanguages.setVisibility(View.GONE);
			iFilterText.setText(resultString);
		}
	}
	
	public void setObserver(FilterViewHandlerObserver anObserver) {
		iObserver = anObserver;
	}
	
	protected void showFilterList(final SearchFilter tFilter, Context context) {

		Pair<String[], String[]> details = buildFilterList(tFilter);
		String[] options = (String[]) details.first;

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(tFilter.getTitle())
				.setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// arg1 is the tapped row, and the labels were built in getFilterElements
						// order, so that index picks the matching element.
						if (iObserver != null) iObserver.offerFilterFragmentEvent(FilterViewHandler.this, FilterViewHandlerObserver.TFilterEvent.EEventFilterSelected, tFilter.getFilterElements().get(arg1));
					}
				}).create();

		FkDialogHelper.showDialog(dialog);
	}
	
	
}
