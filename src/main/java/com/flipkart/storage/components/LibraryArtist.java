/*
 * A named artist record whose StorageId stays null until setStorageId is called.
 */
package com.flipkart.storage.components;

import com.flipkart.storage.StorageId;

public class LibraryArtist implements StorageElement {

	private StorageId iStorageId;
	private String iName;

	public LibraryArtist(String aName){
		iName = aName;
	}

	public String getName() {
		return iName;
	}

	public StorageId getStorageId() {
		return iStorageId;
	}

	public void setName(String aName) {
		iName = aName;
	}

	public void setStorageId(StorageId aId) {
		iStorageId = aId;
	}
}
