/*
 * Exposes a StorageManager.Filter to callers through a single getter.
 */
package com.flipkart.listeners;

import com.flipkart.storage.StorageManager;

public interface FilterObserver {
	public StorageManager.Filter getFilter();
}
