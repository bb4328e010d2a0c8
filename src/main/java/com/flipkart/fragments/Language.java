/*
 * Pairs a language name with its index in the initial string array, so a reordered list can
 * restore the original order.
 */
package com.flipkart.fragments;

public class Language {
	
	/**Language data**/
	private int originalPostion;
	private String languageName;
	
	public Language(int position, String name){
		originalPostion = position;
		languageName = name;
	}
	
	public String languageName(){
		return languageName;
	}
	
	public int originalPosition(){
		return originalPostion;
	}

}
