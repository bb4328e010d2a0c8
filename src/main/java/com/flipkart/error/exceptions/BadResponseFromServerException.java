/*
 * Checked exception carrying a fixed message about a bad server response.
 */
package com.flipkart.error.exceptions;

public class BadResponseFromServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public BadResponseFromServerException() {
		super("Bad response from server");
	}
}
