/*
 * Callback receiving a clicked album row's storage id; AlbumListFragment implements it.
 */
package com.flipkart.library;

import com.flipkart.storage.StorageId;

public interface AlbumRowClickListener {
	public void onAlbumRowClick(StorageId aAlbumStorageId);
}
