/*
 * One located copy of an item; read-only after construction, built by StorageId parsing and read
 * when serializing.
 */
package com.flipkart.storage.components;

public class StorageSource {

	private String iStorageSource;
	private String iVertical;
	private String iId;

	public StorageSource(String aStorageSource, String aVertical, String aId) {
		iStorageSource = aStorageSource;
		iVertical = aVertical;
		iId = aId;
	}

	public String getId(){
		return iId;
	}

	public String getStorageSource() {
		return iStorageSource;
	}

	public String getVertical() {
		return iVertical;
	}

}
