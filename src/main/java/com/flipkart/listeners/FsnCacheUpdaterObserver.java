/*
 * Notified with a path when a cache update completes; completion is the only event.
 */
package com.flipkart.listeners;

public interface FsnCacheUpdaterObserver {
	static enum TCacheUpdaterEvent {
		EEventComplete,
	}
	
	public void offerCacheUpdaterEvent(TCacheUpdaterEvent iEvent, String path);
}
