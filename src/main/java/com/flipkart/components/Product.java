/*
 * Abstract base for catalogue products, holding shared fields such as id, price, title, ratings,
 * artist, genre, language, label and the availability, bought and free flags. Subclasses fill
 * these from a JSON object by calling performLoad, which falls back to empty strings, zero or
 * UNKNOWN for missing or malformed values. Apart from performLoad and getCost, the members are
 * plain accessors.
 */
package com.flipkart.components;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Product implements Searchable{
	public static final String UNKNOWN = "Unknown";


	protected float iUgcRating = 0;
	protected float rating= 0;
	protected boolean isBought=false;
	
    protected String id = "";
    protected String sellingPrice= "";
    protected boolean isFree=  false;
    protected String title = "";
    protected String artist = "";
    protected String genre = "";
    protected String language =  "";
    protected String label =  "";
    /**
     * New products count as available until setAvailable says otherwise.
     */
    protected boolean isAvailable = true;
	public String getArtist() {
		return artist;
	}
	/**
	 * Price is kept as the raw string from JSON, so this only prefixes it, e.g. "49" becomes "Rs.
	 * 49".
	 */
	public String getCost() {
		return "Rs. "+sellingPrice;
	}
	public String getGenre() {
		return genre;
	}
	public String getId() {
		return id;
	}
	public String getLabel() {
		return label;
	}
	public String getLanguage() {
		return language;
	}
	public float getRating() {
		return rating;
	}
	public String getSellingPrice() {
		return sellingPrice;
	}
	public String getTitle() {
		return title;
	}
	public float getUgcRating() {
		return iUgcRating;
	}
	public boolean isAvailable() {
		return isAvailable;
	}
	public boolean isBought() {
		return isBought;
	}
	public boolean isFree() {
		return isFree;
	}
	/**
	 * Reads id, sellingPrice and title from the top level and the rest from the attributesOriginal
	 * object. Each field has its own try block, so one bad key affects only that field.
	 */
	protected void performLoad(JSONObject aJSONObject){
		try{
			id = aJSONObject.getString("id");
		}
		catch(Exception e){
			id = "";
		}
		try{
			sellingPrice = aJSONObject.getString("sellingPrice");
		}
		catch(Exception e){
			sellingPrice = "";
		}
		try{
			title = aJSONObject.getString("title");
		}
		catch(Exception e){
			title = "";
		}
		try{
			rating = Float.parseFloat(aJSONObject.getJSONObject("attributesOriginal").getString("song_rating"));
		}
		catch(Exception e){
			rating = 0;
		}
		try{
			JSONArray contributorJSONArray = aJSONObject.getJSONObject("attributesOriginal").getJSONArray("contributor");
			for(int cIndex=0 ; cIndex<contributorJSONArray.length();cIndex++){
				try{
					JSONObject temp = contributorJSONArray.getJSONObject(cIndex);
					String qualifier = temp.getString("qualifier");//Artist
					String value = temp.getString("value");
					
					// Only Artist or Artiste qualifiers count, compared ignoring case, and only
					// while artist is still empty. The first match therefore wins, and a value set
					// earlier is kept; bad entries are skipped.
					if((qualifier.compareToIgnoreCase("Artist")==0||qualifier.compareToIgnoreCase("Artiste")==0)&&(artist==null||artist.length()==0)){
						artist = value;
					}
				}
				catch(Exception e){
				}
			}
		}
		catch(Exception e){
			// Reached when attributesOriginal or its contributor array is missing.
			artist = Product.UNKNOWN;
		}
		if(artist==null||artist.length()==0){
			artist = Product.UNKNOWN;
		}
		try{
			JSONArray genre_JSON_Array = aJSONObject.getJSONObject("attributesOriginal").getJSONArray("genre");
			for(int i=0;i<genre_JSON_Array.length();i++){
				// Joins entries with a trailing bar, e.g. ["Pop","Rock"] becomes "Pop|Rock|". An
				// empty array falls back to UNKNOWN.
				genre += genre_JSON_Array.getString(i)+"|";
			}
			if(genre.length()==0){
				genre = Product.UNKNOWN;
			}
		}
		catch(Exception e){
			genre = Product.UNKNOWN;
		}
		try{
			JSONArray language_JSON_Array = aJSONObject.getJSONObject("attributesOriginal").getJSONArray("language");
			for(int j=0;j<language_JSON_Array.length();j++){
				language += language_JSON_Array.getString(j)+"|";
			}
			if(language.length()==0){
				language = Product.UNKNOWN;
			}
		}
		catch(Exception e){
			language = Product.UNKNOWN;
		}
		try{
			label = aJSONObject.getJSONObject("attributesOriginal").getString("label_name");
		}
		catch(Exception e){
			label = Product.UNKNOWN;
		}
	}
	public void setArtist(String aArtist) {
		this.artist = aArtist;
	}
	public void setAvailable(boolean aIsAvailable) {
		this.isAvailable = aIsAvailable;
	}
	public void setBought(boolean aIsBought) {
		this.isBought = aIsBought;
	}
	public void setFree(boolean aIsFree) {
		this.isFree = aIsFree;
	}
	public void setGenre(String aGenre) {
		this.genre = aGenre;
	}
	public void setId(String aId) {
		this.id = aId;
	}
	public void setLabel(String aLabel) {
		this.label = aLabel;
	}
	public void setLanguage(String aLanguage) {
		this.language = aLanguage;
	}
	public void setRating(float aRating) {
		this.rating = aRating;
	}
	public void setSellingPrice(String aSellingPrice) {
		this.sellingPrice = aSellingPrice;
	}
	public void setTitle(String aTitle) {
		this.title = aTitle;
	}
	public void setUgcRating(float aUgcRating) {
		this.iUgcRating = aUgcRating;
	}

}
