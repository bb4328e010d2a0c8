/*
 * Checked exception with a fixed message for an absent server response.
 */
package com.flipkart.error.exceptions;

public class NullResponseFromServerException extends Exception {

	public NullResponseFromServerException() {
		super("No response from server");
	}
}
