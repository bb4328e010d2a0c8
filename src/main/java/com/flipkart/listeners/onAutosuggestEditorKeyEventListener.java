/*
 * Drives search suggestions for a text field. Each text change cancels any pending lookup, clears
 * the shown list and, for non-empty text, schedules a delayed task on a fresh Timer. The task
 * serves results from a small per-listener LRU cache or fetches them through the API client,
 * caches them, and hands them to the observer in a Bundle. Item clicks, button clicks and editor
 * actions cancel the pending lookup and report selection or search. The task runs on the Timer's
 * own thread, so observer callbacks from it arrive off the UI thread, and the cache is locked
 * whenever it is touched.
 */
package com.flipkart.listeners;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.flipkart.api.jackson.FkApiClient;
import com.flipkart.api.jackson.request.FkApiRequestSearchAutoSuggest;
import com.flipkart.api.jackson.response.FkApiResponseSearchAutoSuggest;
import com.flipkart.listeners.onAutosuggestEditorKeyEventListenerObserver.TAutoSuggestListenerError;
import com.flipkart.listeners.onAutosuggestEditorKeyEventListenerObserver.TAutoSuggestListenerEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class onAutosuggestEditorKeyEventListener implements TextWatcher,
		AdapterView.OnItemClickListener, View.OnClickListener, TextView.OnEditorActionListener {

	/**
	 * Debounce delays in milliseconds. A cached query waits 100 instead of 400, so typing that
	 * returns to an earlier query shows its results sooner.
	 */
	private static int KWaitIntervalBeforeFetchingAutoSuggestResults = 400;
	private static int KWaitIntervalBeforeShowingCachedAutoSuggestResults = 100;
	
	private Timer iTimer;
	private TimerTask iTask;
	
	private boolean iIgnoreNextChange;
	onAutosuggestEditorKeyEventListenerObserver iObserver;
	private FkLruCache<String, List<String>> iCache;
	/**
	 * Bundle key under which suggestion lists are delivered, as a String array.
	 */
	public static String KKeyAutoSuggestList = "suggestion_list";
	public int KDefaulCacheSize = 20;
	
    public class FkLruCache<K,V> extends LinkedHashMap<K,V>{

        private static final long serialVersionUID = 6913428393521304781L;
        private int capacity;

        public FkLruCache(int initialCapacity){
            // Access order true makes get move an entry to the newest end, so eviction drops the
            // least recently used query. With capacity 20, the 21st distinct query pushes out the
            // oldest.
            super(initialCapacity+1, 1.0f, true);
            this.capacity = initialCapacity;
        }

        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > capacity;
        }

    }
	
	public onAutosuggestEditorKeyEventListener(onAutosuggestEditorKeyEventListenerObserver iObserver){
		iTimer = null;
		iTask = null;
		this.iObserver = iObserver;
		iIgnoreNextChange = false;
		iCache = new FkLruCache<String, List<String>>(KDefaulCacheSize);
	}

	@Override
	public void afterTextChanged(Editable iEditable) {
		// Set by ignoreNextChange; this skips exactly one change, leaving any scheduled task
		// alone, and then resets.
		if(iIgnoreNextChange){
			iIgnoreNextChange = false;
			return;
		}
		cancelAutoSuggestTask();
		offerAutosuggestEvent(TAutoSuggestListenerEvent.EEventTypeClearAutoSuggestList, null);
		if(!iEditable.toString().equals("")){
			iTimer = new Timer();
			iTask = new DownloadAutoSuggestItemsTask(iEditable.toString());
			// The cache is checked here only to choose the delay; the task checks the cache again
			// when it runs.
			if(cacheContains(iEditable.toString())){
				iTimer.schedule(iTask, KWaitIntervalBeforeShowingCachedAutoSuggestResults);
			} else {
				iTimer.schedule(iTask, KWaitIntervalBeforeFetchingAutoSuggestResults);
			}
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int cnt, int af) {
	}

	public boolean cancelAutoSuggestTask() {
		boolean cancelled = false;

		// Only a timer created by afterTextChanged counts. The timer stays set after its task has
		// run, so a later cancel still reports a cancellation event and returns true.
		if(iTimer != null) {
			iTimer.cancel();
			((DownloadAutoSuggestItemsTask)iTask).cancelDownload();
			iTimer.purge();
			iTimer = null;
			cancelled = true;
			offerAutosuggestEvent(TAutoSuggestListenerEvent.EEventTypeDownloadCancelled, null);
		}

		return cancelled;
	}
	
	public void ignoreNextChange() {
		iIgnoreNextChange = true;
	}
	
	private boolean cacheContains(String key) {
		synchronized(iCache){
			return iCache.containsKey(key);
		}
	}
	
	class DownloadAutoSuggestItemsTask extends TimerTask{
		private String iQueryStr;
		private volatile boolean iCancelled;
		
		DownloadAutoSuggestItemsTask(String iQueryStr){
			this.iQueryStr = iQueryStr;
			iCancelled = false;
		}
		
		public void cancelDownload(){
			iCancelled = true;
		}
		
		@Override
		public void run() {
			String outputString;
			if(iCancelled){
				return;
			}
			offerAutosuggestEvent(TAutoSuggestListenerEvent.EEventTypeDownloadingResults, null);
			// The entry can be evicted between this check and the get below, which is why the list
			// is null-checked.
			if(cacheContains(iQueryStr)){
				List<String> suggestions;
				synchronized(iCache){
					suggestions = iCache.get(iQueryStr);
				}
				if(suggestions != null && !iCancelled){
					Bundle bundle = new Bundle();
					String[] list = suggestions.toArray(new String[suggestions.size()]);
					bundle.putStringArray(KKeyAutoSuggestList, list);
					offerAutosuggestEvent(TAutoSuggestListenerEvent.EEventTypeUpdateAutoSuggestList, bundle);
				}
			} else {
				FkApiRequestSearchAutoSuggest autosuggestRequest = new FkApiRequestSearchAutoSuggest(iQueryStr);
				outputString = FkApiClient.instance.processRequest(autosuggestRequest);
				if(outputString != null){
					FkApiResponseSearchAutoSuggest autoSuggestResponse = new FkApiResponseSearchAutoSuggest(outputString);
					autoSuggestResponse.populateResponseObject();
					List<String> suggestions = autoSuggestResponse.getSuggestions();
					// A cancelled task neither caches nor reports, and a response without a
					// suggestion list is reported as a download error.
					if(!iCancelled && suggestions != null){
						synchronized(iCache){
							iCache.put(iQueryStr, suggestions);
						}
						Bundle bundle = new Bundle();
						String[] list = suggestions.toArray(new String[suggestions.size()]);
						bundle.putStringArray(KKeyAutoSuggestList, list);
						offerAutosuggestEvent(TAutoSuggestListenerEvent.EEventTypeUpdateAutoSuggestList, bundle);
					} else if(!iCancelled && suggestions == null){
						offerAutosuggestError(TAutoSuggestListenerError.EErrorDownloadError, "");
					}
					
				} else {
					// A null result from processRequest is reported as a download error with empty
					// information, unless the task was cancelled.
					if(!iCancelled){
						offerAutosuggestError(TAutoSuggestListenerError.EErrorDownloadError, "");
					}
				}
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int b, int cnt) {
		/* Nothing to do */
		
	}
	
	public void offerAutosuggestEvent(TAutoSuggestListenerEvent iEvent, Bundle outputValueBundle){
		if(iObserver != null){
			iObserver.offerAutosuggestEvent(iEvent, outputValueBundle);
		}
	}
	
	public void offerAutosuggestError(TAutoSuggestListenerError iError, String iInformation){
		if(iObserver != null){
			iObserver.offerAutosuggestError(iError, iInformation);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		cancelAutoSuggestTask();
		offerAutosuggestEvent(TAutoSuggestListenerEvent.EEventTypeAutoSuggestItemSelected, null);
	}

	@Override
	public void onClick(View v) {
		cancelAutoSuggestTask();
		offerAutosuggestEvent(TAutoSuggestListenerEvent.EEventTypeSearch, null);
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		cancelAutoSuggestTask();
		offerAutosuggestEvent(TAutoSuggestListenerEvent.EEventTypeSearch, null);
		// Returning true consumes every editor action, whatever its id.
		return true;
	} 

}
