/*
 * Checked exception whose fixed message says the queue lacks a current song.
 */
package com.flipkart.error.exceptions;

public class NoCurrentSongException extends Exception {
	private static final long serialVersionUID = 5191459890961549953L;

	public NoCurrentSongException() {
		super("No current song present in the queue");
	}
}
