/*
 * Single callback asking the implementer to switch to the library.
 */
package com.flipkart.listeners;

public interface PlayerObserver {
	public void switchToLibrary();
}
