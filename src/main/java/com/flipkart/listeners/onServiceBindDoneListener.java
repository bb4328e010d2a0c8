/*
 * Callback with no arguments, invoked when a service bind is done.
 */
package com.flipkart.listeners;

public interface onServiceBindDoneListener {
	public void onServiceBind();
}
