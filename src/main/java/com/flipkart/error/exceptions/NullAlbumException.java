/*
 * Checked exception with a fixed message for a null album.
 */
package com.flipkart.error.exceptions;

public class NullAlbumException extends Exception {
	private static final long serialVersionUID = 7072807795869874584L;

	public NullAlbumException() {
		super("Null album provided");
	}
}
