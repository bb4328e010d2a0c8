/*
 * Checked error StorageId throws when an id string has the wrong shape.
 */
package com.flipkart.storage.exceptions;

public class BadStorageIdException extends Exception {

	private static final long serialVersionUID = 1480343072930508948L;

	public BadStorageIdException(String aMsg) {
		super(aMsg);
	}
}
