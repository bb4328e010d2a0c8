/*
 * Lets every library or player item carry a StorageId.
 */
package com.flipkart.storage.components;

import com.flipkart.storage.StorageId;

public interface StorageElement {

	public StorageId getStorageId();

	public void setStorageId(StorageId aId);
}
