/*
 * A fragment whose whole view is a ProgressBar built in code, with no layout file.
 */
package com.flipkart.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Content shown while the sliding menu closes: a loading spinner.
 */
public class LoadingFragment extends Fragment {

	public static LoadingFragment newInstance() {
		return new LoadingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Makes a new spinner each time the view is created, using the hosting activity as
		// context.
		return new ProgressBar(getActivity());
	}
}
