/*
 * Checked exception with a fixed message for a null track.
 */
package com.flipkart.error.exceptions;

public class NullTrackException extends Exception {

	public NullTrackException() {
		super("Null track provided");
	}
}
