/*
 * Checked exception using the given message, or a quota-exceeded default when null.
 */
package com.flipkart.error.exceptions;

public class DownloadQuotaExceededException extends Exception {
	private static final long serialVersionUID = 2L;

	public DownloadQuotaExceededException(String msg) {
		super(msg == null ? "Download quota exceeded" : msg);
	}
}
