/*
 * Callback that receives the clicked item's echoNestId string from a list.
 */
package com.flipkart.listeners;

public interface onListClickListener{
	public void onListClick(String echoNestId);
}
