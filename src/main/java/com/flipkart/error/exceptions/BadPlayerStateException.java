/*
 * Checked exception whose fixed message says the player state could not be determined.
 */
package com.flipkart.error.exceptions;

public class BadPlayerStateException extends Exception {
	private static final long serialVersionUID = -6846409664256402703L;

	public BadPlayerStateException() {
		super("Unable to determine the player state");
	}
}
