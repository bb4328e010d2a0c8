/*
 * Holds one music product's catalogue data (id, price, title, rating, artist, genre, language,
 * label, album, availability flags, links and sized images) and fills most of it from a JSON
 * object. performLoad reads top-level id, sellingPrice and title plus nested fields under
 * attributesOriginal, substituting empty strings, zero or UNKNOWN whenever a key is absent or
 * malformed. Images are kept two ways: a single string through setImage, or a list of ProductImage
 * entries through addImage. getImg picks from the list by height and ignores the single string.
 */
package com.flipkart.components;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlyteProduct implements Searchable{
	/**
	 * Placeholder that performLoad writes into artist, genre, language and label when those values
	 * cannot be read.
	 */
	public static final String UNKNOWN = "Unknown";

	
	/**
	 * Single image string, separate from imageSet; only setImage and getImage touch it.
	 */
	String iImage;
	private String vertical;
	/**
	 * Defaults hold until a setter or performLoad runs; unlike Product, isAvailable starts false
	 * here.
	 */
	protected float rating= 0;
    protected float iUgcRating = 0;
    protected int duration = 0;
    protected boolean isAvailable = false;
    protected boolean isFree = false;
    protected boolean isBought = false;
    protected String downloadHref = "";
    protected String sampleHref = "";
    protected String album = "";
    protected String label = "";
    protected String language = "";
    protected String genre = "";
    protected String artist = "";
    protected String title = "";
    protected String sellingPrice = "";
    protected String id = "";
    protected List<ProductImage> imageSet =new ArrayList<ProductImage>();
	public void addImage(ProductImage aImage){
    	imageSet.add(aImage);
    }
	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	/**
	 * Only prefixes the raw price string, so an empty price gives "Rs. ".
	 */
	public String getCost() {
		return "Rs. "+sellingPrice;
	}

	public String getDownloadHref() {
		return downloadHref;
	}

	public int getDuration() {
		return duration;
	}

	public String getGenre() {
		return genre;
	}

	public String getId() {
		return id;
	}

	public String getImage() {
		return iImage;
	}
	/**
	 * Returns the location of the image whose height is closest to the target, or null when no
	 * images were added. Example: heights 100, 200, 300 with target 180 give differences 80, 20,
	 * 120, so the 200 entry wins.
	 */
	public String getImg(int aTargetHeight){
	    if(imageSet==null||imageSet.size()==0)
	    	return null;
	    int lMinIndex = 0;
	    int lMinDiff = Integer.MAX_VALUE;
	    for(int Index=0;Index<imageSet.size();Index++){
	    	// Strict less-than keeps the earliest image on ties, e.g. heights 100 and 200 with
	    	// target 150 return the 100 entry.
	    	if(Math.abs(imageSet.get(Index).getHeight()-aTargetHeight)<lMinDiff){
	    		lMinDiff = Math.abs(imageSet.get(Index).getHeight()-aTargetHeight);
	    		lMinIndex = Index;
	    	}
	    }
	    return imageSet.get(lMinIndex).getLocation();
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

	public String getSampleHref() {
		return sampleHref;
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

	public String getVertical() {
		return vertical;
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
	 * Each field is read in its own try block, so one missing or mistyped key resets only that
	 * field and never stops the rest from loading.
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
			// song_rating arrives as a string and is parsed; a non-numeric value drops to 0
			// through the catch.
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
					
					// Artist is taken only while it is still empty, so the first Artist or Artiste
					// contributor (any letter case) wins, and a value set before loading is kept;
					// malformed entries are skipped silently.
					if((qualifier.compareToIgnoreCase("Artist")==0||qualifier.compareToIgnoreCase("Artiste")==0)&&(artist==null||artist.length()==0)){
						artist = value;
					}
				}
				catch(Exception e){
				}
			}
		}
		catch(Exception e){
			artist = FlyteProduct.UNKNOWN;
		}
		// Covers an array with no matching contributor, leaving UNKNOWN rather than an empty
		// artist.
		if(artist==null||artist.length()==0){
			artist = FlyteProduct.UNKNOWN;
		}
		try{
			JSONArray genre_JSON_Array = aJSONObject.getJSONObject("attributesOriginal").getJSONArray("genre");
			for(int i=0;i<genre_JSON_Array.length();i++){
				// Values are appended onto the current genre with a trailing bar, e.g.
				// ["Pop","Rock"] yields "Pop|Rock|"; an empty array leaves it empty and it falls
				// to UNKNOWN below.
				genre += genre_JSON_Array.getString(i)+"|";
			}
			if(genre.length()==0){
				genre = FlyteProduct.UNKNOWN;
			}
		}
		catch(Exception e){
			genre = FlyteProduct.UNKNOWN;
		}
		try{
			JSONArray language_JSON_Array = aJSONObject.getJSONObject("attributesOriginal").getJSONArray("language");
			for(int j=0;j<language_JSON_Array.length();j++){
				// Same joining as genre, e.g. ["Hindi"] gives "Hindi|".
				language += language_JSON_Array.getString(j)+"|";
			}
			if(language.length()==0){
				language = FlyteProduct.UNKNOWN;
			}
		}
		catch(Exception e){
			language = FlyteProduct.UNKNOWN;
		}
		try{
			label = aJSONObject.getJSONObject("attributesOriginal").getString("label_name");
		}
		catch(Exception e){
			label = FlyteProduct.UNKNOWN;
		}
	}

	/**
	 * Null becomes an empty string, so album is never null through this setter; the other setters
	 * store null as given.
	 */
	public void setAlbum(String aAlbum) {
		if(aAlbum!=null){
			this.album = aAlbum;
		}
		else{
			this.album = "";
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

	public void setDownloadHref(String aDownloadHref) {
		this.downloadHref = aDownloadHref;
	}

	public void setDuration(int aDuration) {
		this.duration = aDuration;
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

	public void setImage(String aImage) {
		this.iImage = aImage;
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

	public void setSampleHref(String aSampleHref) {
		this.sampleHref = aSampleHref;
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

	public void setVertical(String aVertical) {
		this.vertical = aVertical;
	}

}
