/*
 * Base for fragments that show a search-result filter bar: a count text plus one button that
 * either opens a list of filter choices or resets an applied filter. onCreateView inflates the bar
 * and binds the three views. The prepare methods rely on those views, so they must run after view
 * creation. Choosing or clearing a filter is passed to the subclass through offerFilterEvent, as
 * EEventFilterSelected with the chosen SearchFilterElement or as EEventFilterCleared with null.
 */
package com.flipkart.fragments;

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

import com.flipkart.commonlib.Logger;
import com.flipkart.components.AppliedFilter;
import com.flipkart.components.SearchFilter;
import com.flipkart.components.SearchFilterElement;
import com.flipkart.flyte.R;
import com.flipkart.fragments.observers.SearchArtistTabSongFilterFragmentObserver.TFilterEvent;
import com.flipkart.utils.FkDialogHelper;
import com.flipkart.utils.GlobalStrings;

public abstract  class FilterFragment extends Fragment {
    private static String TAG = "FilterFragment";

    protected Button filter;
    protected LinearLayout filterWrapper;
    protected TextView filterText;

    /**
     * Receives a filter selection or reset; the argument is the chosen element, or null for a
     * reset.
     */
    protected abstract void offerFilterEvent(TFilterEvent event, Object arg);

    /**
     * Makes parallel arrays indexed like getFilterElements. For example, an element "Hindi" with
     * count 12 gives the label "Hindi (12)" and its href at the same index.
     */
    protected Pair<String[], String[]> buildFilterList(SearchFilter filter) {
        int size = filter.getFilterElements().size();

        String filterNames[] = new String[size];
        String filterHrefs[] = new String[size];

        for (int i = 0; i < size; i++) {
            SearchFilterElement element = filter.getFilterElements().get(i);
            filterNames[i] = element.getName() + " (" + element.getCount() + ")";
            filterHrefs[i] = element.getHref();
        }

        return new Pair<String[], String[]>(filterNames, filterHrefs);
    }

    public void hideFilterLayout() {
        filterWrapper.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.verbose(TAG, "onCreateView::Pos 1");
        View filterLayout = inflater.inflate(R.layout.filter, null);
        filter = (Button) filterLayout.findViewById(R.id.filter_language);
        filterWrapper = (LinearLayout) filterLayout.findViewById(R.id.filter);
        filterText = (TextView) filterLayout.findViewById(R.id.filter_title);
        return filterLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.verbose(TAG, "onDestroyView::Pos 1");
    }

    /**
     * Reset mode: the text gets ", Filter: " plus the applied value, for example "<results label>:
     * 25, Filter: Hindi". Any icon is removed, and a click sends a clear event with no argument.
     */
    void prepareFilterButtonForReset(AppliedFilter appliedFilter, int totalResults) {
        String filterBoxTextOfResult = GlobalStrings.totalResults.getStringVal() + ": " + totalResults;

        filterWrapper.setVisibility(View.VISIBLE);
        filter.setVisibility(View.VISIBLE);
        filterBoxTextOfResult = filterBoxTextOfResult + ", Filter: " + appliedFilter.getValue();

        filterText.setText(filterBoxTextOfResult);
        filter.setEnabled(true);
        filter.setText(GlobalStrings.reset.getStringVal());
        filter.setCompoundDrawables(null, null, null, null); // remove drawable
        // if exists;
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is reset handling here.
                offerFilterEvent(TFilterEvent.EEventFilterCleared, null);
            }
        });
    }

    protected void prepareFilterButtonWithFilters(final SearchFilter tFilter, int totalResults) {
        Context context = getActivity();
        String filterBoxTextOfResult = GlobalStrings.totalResults.getStringVal() + ": " + totalResults;

        // With no filter elements, only the result count is shown and the button is hidden, so
        // there is nothing to tap.
        if (tFilter.getFilterElements().size() == 0) {
            filterWrapper.setVisibility(View.VISIBLE);
            filter.setVisibility(View.GONE);

            filterText.setText(filterBoxTextOfResult);
        } else {
            filterWrapper.setVisibility(View.VISIBLE);
            filter.setVisibility(View.VISIBLE);
            filterText.setText(filterBoxTextOfResult);
            filter.setEnabled(true);
            filter.setText(GlobalStrings.refineSearch.getStringVal());
            Drawable drawable = context.getResources().getDrawable(
                    R.drawable.icon_refinefilter);
            filter.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    drawable, null);
            filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is set only on the filter_language button, so this id check
                    // passes for its clicks.
                    if (v.getId() == ((Integer) (R.id.filter_language)).intValue()) {
                        showFilterList(tFilter);
                    }

                }
            });
        }
    }

    protected void showFilterList(final SearchFilter tFilter) {
        FragmentActivity activity = getActivity();
        String filterNames[] = buildFilterList(tFilter).first;
        // Dialog rows follow buildFilterList's order, so the tapped row index selects the matching
        // element from getFilterElements.
        FkDialogHelper.showDialog(new AlertDialog.Builder(activity)
                .setTitle(tFilter.getTitle())
                .setItems(filterNames,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int item) {
                                offerFilterEvent(TFilterEvent.EEventFilterSelected, tFilter.getFilterElements().get(item));
                            }
                        }).create());
    }
}
