/*
 * Checked exception using the given message, or an IP-restriction default when null.
 */
package com.flipkart.error.exceptions;

public class IpRestrictionException extends Exception {
	private static final long serialVersionUID = 3L;

	public IpRestrictionException(String msg) {
		super(msg == null ? "Blocked due to ip restriction" : msg);
	}
}
