/*
 * Describes one search filter: a display title, the field it applies to and its selectable
 * elements. It is built either empty or from a JSON object.
 */
package com.flipkart.components;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFilter {

	private String title; 
	private String field;
	private List<SearchFilterElement> filterElements;
	
	public SearchFilter(){
		title = "";
		field = "";
		filterElements = new ArrayList<SearchFilterElement>();
	}
	
	/**
	 * Title, field and values are parsed separately; a failure prints the exception and keeps the
	 * empty default. If one value fails to parse, the loop stops there and keeps the elements
	 * already added.
	 */
	public SearchFilter(JSONObject aSearchFilterJson){
		field = "";
		title = "";
		// This constructor uses a LinkedList while the empty one uses an ArrayList; both are used
		// only through the List interface.
		filterElements = new LinkedList<SearchFilterElement>();
		try{
			this.title = aSearchFilterJson.getString("title");
		}
		catch(Exception e){
			
			System.out.println(e);
		}
		try{
			this.field = aSearchFilterJson.getString("field");
		}
		catch(Exception e){
			
			System.out.println(e);
		}
		try {
			JSONArray mValuesJSONArray = aSearchFilterJson.getJSONArray("values");
			for(int j=0;j<mValuesJSONArray.length();j++){
				SearchFilterElement filterElement = new SearchFilterElement(mValuesJSONArray.getJSONObject(j));
				filterElements.add(filterElement);
			}
		} 
		catch (Exception e) {
			
			System.out.println(e);
		}
		
	}
	
	public void addFilterElement(SearchFilterElement aFilterElement){
		filterElements.add(aFilterElement);
	}
	public String getField() {
		return field;
	}
	public List<SearchFilterElement> getFilterElements() {
		return filterElements;
	}
	public String getTitle() {
		return title;
	}
	public void setField(String aField) {
		this.field = aField;
	}
	public void setTitle(String aTitle) {
		this.title = aTitle;
	}
}
