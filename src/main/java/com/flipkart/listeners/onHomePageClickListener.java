/*
 * Callback that receives an album string when the home page is clicked.
 */
package com.flipkart.listeners;

public interface onHomePageClickListener {
	public void onHomePageClick(String album);
}
