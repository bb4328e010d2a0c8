/*
 * Keeps a library list fragment in step with library events by running refresh work on new
 * background threads, while subclasses supply the five list and adapter hooks. onAttach requires
 * the host activity to implement FilterObserver and seeds the filter from it. onCreate builds the
 * three event handlers, onStart registers them with EventRegistry, and onDestroy unregisters them
 * with the same classes and 1.0d argument. Because the handlers are created in onCreate,
 * registration depends on the lifecycle running onCreate before onStart.
 */
package com.flipkart.library;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.library.FilterLibraryEvent;
import com.flipkart.event.library.LibraryUpdatedEvent;
import com.flipkart.event.library.RefreshDownloadStatusEvent;
import com.flipkart.listeners.FilterObserver;
import com.flipkart.storage.StorageManager;

public abstract class LibraryFragment extends Fragment {

	private EventHandler libraryUpdatedEvent, filterLibraryEvent,
			refreshDownloadStatusEvent;
	private FilterObserver observer;

	/**
	 * Full refresh, started on a new thread per event: the list is reloaded first so the adapter
	 * rebuilt next sees the new data, then initialize and updateAdapter run against that adapter.
	 */
	Runnable refreshLibrary = new Runnable() {

		@Override
		public void run() {
			refreshList();
			refreshAdapter(); // Need to update adapter if we have refreshed the list.
			initialize();
			updateAdapter();
		}
	};

	/**
	 * Status-only refresh that re-runs initialize without reloading the list or rebuilding the
	 * adapter.
	 */
	Runnable refreshLibraryDownloadStatuses = new Runnable() {

		@Override
		public void run() {
			initialize();
		}
	};

	protected abstract void refreshList();

	protected abstract void refreshAdapter();

	protected abstract void setFilter(StorageManager.Filter filter);

	protected abstract void updateAdapter();

	protected abstract void initialize();

	@Override
	public void onAttach(Activity activity) {
		try {
			// A host activity without FilterObserver fails here with a ClassCastException whose
			// message names that activity.
			observer = (FilterObserver) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FilterObserver");
		}

		// The host's filter is applied before any refresh can run, so the first list load already
		// uses it.
		setFilter(observer.getFilter());
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		libraryUpdatedEvent = new EventHandler() {

			@Override
			public boolean execute(Event event) {

				new Thread(refreshLibrary).start();
				return true;
			}
		};

		filterLibraryEvent = new EventHandler() {

			@Override
			public boolean execute(Event event) {

				// Events without arguments are ignored but still return true as handled.
				if (event == null || event.getArgs() == null)
					return true;

				// A missing KEY_FILTER entry yields null, which is passed to setFilter unchanged
				// before the refresh starts.
				setFilter((StorageManager.Filter) event.getArgs().get(
						FilterLibraryEvent.KEY_FILTER));
				new Thread(refreshLibrary).start();
				return true;
			}
		};

		refreshDownloadStatusEvent = new EventHandler() {

			@Override
			public boolean execute(Event event) {

				// A null event is ignored and still reported as handled.
				if (event == null)
					return true;

				new Thread(refreshLibraryDownloadStatuses).start();
				return true;
			}
		};
	}

	@Override
	public void onDestroy() {
		EventRegistry.instance.unregister(LibraryUpdatedEvent.class,
				libraryUpdatedEvent, 1.0d);
		EventRegistry.instance.unregister(FilterLibraryEvent.class,
				filterLibraryEvent, 1.0d);
		EventRegistry.instance.unregister(RefreshDownloadStatusEvent.class,
				refreshDownloadStatusEvent, 1.0d);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		EventRegistry.instance.register(LibraryUpdatedEvent.class,
				libraryUpdatedEvent, 1.0d);
		EventRegistry.instance.register(FilterLibraryEvent.class,
				filterLibraryEvent, 1.0d);
		EventRegistry.instance.register(RefreshDownloadStatusEvent.class,
				refreshDownloadStatusEvent, 1.0d);
		super.onStart();
	}
}
