/*
 * Parses a paged search response into a total count, a next-page link, a list of result items, the
 * available filters, the applied filters and an optional image resolution list. Subclasses decide
 * how each element of the "products" array becomes an item by implementing parseSearchable, which
 * parseResponse calls once per element. The copy constructor and mergeSearchResultsObject both
 * expect the three main lists to be non-null, as parseResponse leaves them, and merging appends
 * another page's items into this object's list.
 */
package com.flipkart.api.jackson.response;

import android.util.Pair;

import com.flipkart.api.jackson.JsonDeserializer;
import com.flipkart.components.AppliedFilter;
import com.flipkart.components.SearchFilter;
import com.flipkart.components.Searchable;
import com.flipkart.components.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class FkApiResponseSearch<T extends Searchable> extends FkApiResponse {

	protected int totalCount;
	protected String nextHref;
	protected List<T> searchableList;
	protected List<SearchFilter> filterList;
	protected List<AppliedFilter> appliedFilterList;
	/**
	 * iImageResList stays null unless a "resolution" key is read by parseResponse.
	 */
	private List<Pair<Size, String>> iImageResList, iErrorImageList;
	
	public FkApiResponseSearch(String src) {
		super(src);
	}

	/**
	 * Each list is copied into a new ArrayList, so adding to this copy's lists leaves the source's
	 * lists unchanged, though the elements are shared; the source's searchable, filter and
	 * applied-filter lists must be non-null.
	 */
	public FkApiResponseSearch(FkApiResponseSearch<T> searchObject){
		super(searchObject);
		this.totalCount = searchObject.totalCount;
		this.nextHref = searchObject.nextHref;
		this.filterList = new ArrayList<SearchFilter>(searchObject.filterList);
		this.appliedFilterList = new ArrayList<AppliedFilter>(searchObject.appliedFilterList);
		this.searchableList = new ArrayList<T>(searchObject.searchableList);
		// image lists are only set when the response carried them
		this.iErrorImageList = searchObject.iErrorImageList == null ? null : new ArrayList<Pair<Size,String>>(searchObject.iErrorImageList);
		this.iImageResList = searchObject.iImageResList == null ? null : new ArrayList<Pair<Size,String>>(searchObject.iImageResList);
	}
	
	public List<AppliedFilter> getAppliedFilterList() {
		return appliedFilterList;
	}
	
	public List<Pair<Size, String>> getErrorImageList() {
		return iErrorImageList;
	}
	
	public List<SearchFilter> getFilterList() {
		return filterList;
	}
	
	public List<Pair<Size, String>> getImageResList() {
		return iImageResList;
	}
	
	public String getNextHref() {
		return nextHref;
	}
	
	public List<T> getSearchableList() {
		return searchableList;
	}
	
	public int getTotalCount() {
		return totalCount;
	}
	
	/**
	 * Merging is skipped when the other object's runtime class differs, so a track page is never
	 * appended to an album page; counts are summed, e.g. 20 plus 20 gives 40, while nextHref and
	 * the filter lists are left unchanged.
	 */
	public void mergeSearchResultsObject(FkApiResponseSearch<T> searchResultsObj) {
		if(searchResultsObj == null || !searchResultsObj.getClass().getName().equals(this.getClass().getName()))
			return;
		
		searchableList.addAll(searchResultsObj.searchableList);
		totalCount += searchResultsObj.totalCount;
	}
	
	protected abstract T parseSearchable(JsonParser jp) throws JsonParseException, IOException;
	
	@Override
	protected void parseResponse(JsonParser jp) {
		// Resetting here means a parse starts from empty lists, count 0 and an empty next link,
		// and keys absent from the JSON keep these values.
		totalCount = 0;
		nextHref = "";
		searchableList = new ArrayList<T>();
		filterList = new ArrayList<SearchFilter>();
		appliedFilterList = new ArrayList<AppliedFilter>();
		String key;
		
		try{
			if(jp.getCurrentToken() == JsonToken.START_OBJECT)
				while(jp.nextToken() != JsonToken.END_OBJECT) {
					key = jp.getCurrentName();
					jp.nextToken();
					// A null field name ends parsing early, keeping whatever was read before it.
					if(key == null)
						return;
					if("count".equals(key)){
						// The count is read as text and parsed, so a non-numeric value throws
						// NumberFormatException, which the catch blocks below do not handle.
						totalCount = Integer.parseInt(jp.getText());
					}
					else if("next_href".equals(key)){
						nextHref = jp.getText();
					}
					else if("resolution".equals(key))
						iImageResList = JsonDeserializer.parseResolutions(jp);
					else if("products".equals(key)){
						// A "products" value that is not an array is skipped whole, and the loop
						// moves on to the next key.
						if(jp.getCurrentToken() != JsonToken.START_ARRAY){
							jp.skipChildren();
							continue;
						}
						// Each element is handed to parseSearchable with the parser on that
						// element's first token.
						while(jp.nextToken() != JsonToken.END_ARRAY)
							searchableList.add(parseSearchable(jp));
					}
					else if("filters".equals(key)) {
						if(jp.getCurrentToken() != JsonToken.START_ARRAY)
							jp.skipChildren();
						else {
							while(jp.nextToken() != JsonToken.END_ARRAY)
								filterList.add(JsonDeserializer.parseSearchFilter(jp));
						}
					}
					else if("applied_filters".equals(key)) {
						if(jp.getCurrentToken() != JsonToken.START_ARRAY)
							jp.skipChildren();
						else {
							while(jp.nextToken() != JsonToken.END_ARRAY)
								appliedFilterList.add(JsonDeserializer.parseAppliedFilter(jp));
						}
					}
					else
						jp.skipChildren();
				}
			else
				jp.skipChildren();
		}
		catch (JsonParseException e) {}
		catch (IOException e) {}
	}
}
