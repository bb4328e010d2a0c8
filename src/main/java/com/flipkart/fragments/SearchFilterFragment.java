/*
 * Shows the search result bar: total count plus a button that either offers language refinements
 * or resets an applied filter. It is driven only through EventRegistry. Three handlers are
 * registered in onCreateView and unregistered in onDestroyView, and each posts its work to the UI
 * thread. An init event builds the refine button, whose dialog fires SearchFilterSelectedEvent for
 * the chosen element. A reset event turns the button into a reset control that fires
 * RemoveSearchFilterEvent. A hide event hides the bar.
 */
package com.flipkart.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flipkart.components.AppliedFilter;
import com.flipkart.components.SearchFilter;
import com.flipkart.components.SearchFilterElement;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.search.HideSearchSongFilterButtonEvent;
import com.flipkart.event.search.InitSearchSongFilterButtonEvent;
import com.flipkart.event.search.RemoveSearchFilterEvent;
import com.flipkart.event.search.ResetSearchSongFilterButtonEvent;
import com.flipkart.event.search.SearchFilterSelectedEvent;
import com.flipkart.flyte.R;
import com.flipkart.utils.FkDialogHelper;
import com.flipkart.utils.GlobalStrings;

public class SearchFilterFragment extends Fragment {
	// UI
	protected LinearLayout filterWrapper;
	protected Button filter;
	protected TextView filterText;

	// Event Handlers
	private EventHandler iInitFilterButtonEventHandler;
	private EventHandler iResetFilterButtonEventHandler;
	private EventHandler iHideFilterButtonEventHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate fragment layout view and set up components
		View inflatedView = inflater.inflate(R.layout.filter, container, false);
		filter = (Button) inflatedView.findViewById(R.id.filter_language);
		filterWrapper = (LinearLayout) inflatedView.findViewById(R.id.filter);
		filterText = (TextView) inflatedView.findViewById(R.id.filter_title);
		
		// Create event handler for initialize/create filter button event
		iInitFilterButtonEventHandler = new EventHandler() {
			@Override
			public boolean execute(final Event event) {
				// A detached fragment ignores the event, but execute still returns true.
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// The cast relies on this handler being registered only for
							// InitSearchSongFilterButtonEvent.
							InitSearchSongFilterButtonEvent initSearchSongFilterButtonEvent = (InitSearchSongFilterButtonEvent) event;
							final SearchFilter filter = (SearchFilter) initSearchSongFilterButtonEvent
									.getArgs()
									.get(InitSearchSongFilterButtonEvent.KEY_SearchFilter);
							// Auto-unboxing needs the args map to hold a result count; a missing
							// entry throws NullPointerException.
							final int count = (Integer) initSearchSongFilterButtonEvent
									.getArgs().get(
											InitSearchSongFilterButtonEvent.KEY_ResultCount);
							prepareFilterButtonWithFilters(filter, count);
						}
					});
				}

				return true;
			}
		};

		// Create event handler for reset filter button event
		iResetFilterButtonEventHandler = new EventHandler() {
			@Override
			public boolean execute(final Event event) {
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							ResetSearchSongFilterButtonEvent resetSearchSongFilterButtonEvent = (ResetSearchSongFilterButtonEvent) event;
							final AppliedFilter filter = (AppliedFilter) resetSearchSongFilterButtonEvent
									.getArgs()
									.get(ResetSearchSongFilterButtonEvent.KEY_AppliedFilter);
							final int count = (Integer) resetSearchSongFilterButtonEvent
									.getArgs()
									.get(ResetSearchSongFilterButtonEvent.KEY_SearchResultCount);
							prepareFilterButtonForReset(filter, count);
						}
					});
				}

				return true;
			}
		};
		
		// Event handler for hiding Filter Button
		iHideFilterButtonEventHandler = new EventHandler() {
			@Override
			public boolean execute(final Event event) {
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							hideFilterLayout();
						}
					});
				}

				return true;
			}
		};
		
		// Register event handlers with event registry
		EventRegistry.instance.register(InitSearchSongFilterButtonEvent.class,
				iInitFilterButtonEventHandler, 1.0);
		EventRegistry.instance.register(ResetSearchSongFilterButtonEvent.class,
				iResetFilterButtonEventHandler, 1.0);
		EventRegistry.instance.register(HideSearchSongFilterButtonEvent.class,
				iHideFilterButtonEventHandler, 1.0);
		return inflatedView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Remove event handlers from event registry
		EventRegistry.instance.unregister(
				InitSearchSongFilterButtonEvent.class,
				iInitFilterButtonEventHandler, 1.0);
		EventRegistry.instance.unregister(
				ResetSearchSongFilterButtonEvent.class,
				iResetFilterButtonEventHandler, 1.0);
		EventRegistry.instance.unregister(
				HideSearchSongFilterButtonEvent.class,
				iHideFilterButtonEventHandler, 1.0);
	}
	
	void prepareFilterButtonForReset(final AppliedFilter filter,
			final int fragCount) {
		// For a count of 12 the text reads totalResults + ": 12" + ", Filter: " + the applied
		// value.
		String title = GlobalStrings.totalResults.getStringVal() + ": " + fragCount;
		filterWrapper.setVisibility(View.VISIBLE);
		this.filter.setVisibility(View.VISIBLE);
		String filterText = title + ", Filter: " + filter.getValue();
		this.filterText.setText(filterText);
		this.filter.setEnabled(true);
		this.filter.setText(GlobalStrings.reset.getStringVal());
		// Removes the refine icon that prepareFilterButtonWithFilters may have set.
		this.filter.setCompoundDrawables(null, null, null, null);
		// Replaces any earlier listener, so the button either resets or refines, never both.
		this.filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoveSearchFilterEvent removeSearchFilterEvent = new RemoveSearchFilterEvent();
				// Resetting is left to whatever listens for RemoveSearchFilterEvent; this fragment
				// changes no view here.
				EventRegistry.instance.fire(removeSearchFilterEvent);
			}
		});
	}

	protected void prepareFilterButtonWithFilters(final SearchFilter tFilter,
			int fragCount) {
		Context context = getActivity();
		String title = GlobalStrings.totalResults.getStringVal() + ": " + fragCount;
		int filterCount = tFilter.getFilterElements().size();
		// With no filter elements, only the count text is shown and the button is hidden.
		if (filterCount != 0) {
			filterWrapper.setVisibility(View.VISIBLE);
			filter.setVisibility(View.VISIBLE);
			filterText.setText(title);
			filter.setEnabled(true);
			filter.setText(GlobalStrings.refineSearch.getStringVal());
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.icon_refinefilter);
			filter.setCompoundDrawablesWithIntrinsicBounds(null, null,
					drawable, null);
			filter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reacts only to clicks from the filter button's own id.
					if (v.getId() == Integer.valueOf(R.id.filter_language)) {
						showFilterList(tFilter);
					}
				}
			});
		} else {
			filterWrapper.setVisibility(View.VISIBLE);
			filter.setVisibility(View.GONE);
			filterText.setText(title);
		}
	}

	protected void showFilterList(final SearchFilter tFilter) {
		FragmentActivity activity = getActivity();
		// Only the display names are passed to the dialog.
		Pair<String[], String[]> nameValuePair = buildFilterList(tFilter);
		String[] filterNames = nameValuePair.first;
		FkDialogHelper.showDialog(new AlertDialog.Builder(activity)
				.setTitle(tFilter.getTitle())
				.setItems(filterNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final SearchFilterSelectedEvent searchFilterSelectedEvent = new SearchFilterSelectedEvent(
								(SearchFilterElement) tFilter.getFilterElements().get(which));
						EventRegistry.instance.fire(searchFilterSelectedEvent);
					}
				}).create());
	}

	protected Pair<String[], String[]> buildFilterList(final SearchFilter tFilter) {
		int filterCount = tFilter.getFilterElements().size();
		String[] filterNames = new String[filterCount];
		String[] filterHrefs = new String[filterCount];

		for (int i = 0; i < filterCount; i++) {
			SearchFilterElement filterElem = (SearchFilterElement) tFilter.getFilterElements().get(i);
			// Each label is the name plus its count in parentheses, e.g. a name with count 5 gives
			// "name (5)".
			filterNames[i] = filterElem.getName() + " (" + filterElem.getCount()
					+ ")";
			filterHrefs[i] = filterElem.getHref();
		}

		return new Pair<String[], String[]>(filterNames, filterHrefs);
	}

	public void hideFilterLayout() {
		// Hides the whole bar, including the count text, not only the button.
		filterWrapper.setVisibility(View.GONE);
	}
}
