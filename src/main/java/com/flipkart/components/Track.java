/*
 * Single track product that adds album, release date, duration, download counts, sample and
 * download links and a list of sized images to Product's fields. It is built either empty or
 * directly from JSON, where Product.performLoad fills the shared fields.
 */
package com.flipkart.components;

import com.flipkart.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Track extends Product {
	protected String album;
    protected Date iReleaseDate;
    protected int duration = 0;
    protected int downloadsDone = 0;
    protected int downloadsLeft = 0;
    protected String sampleHref;
    protected String downloadHref;
    protected List<ProductImage> imageSet;
    /**
     * Sets album to Unknown, nulls both links and creates an empty image list.
     */
    public Track(){
        album ="Unknown";
        sampleHref = null;
        downloadHref = null;
        imageSet = new ArrayList<ProductImage>();
    }
    /**
     * Unlike the empty constructor, this one leaves album and imageSet null. That is why the image
     * methods check for null.
     */
    public Track(JSONObject aJSONObject){
        super();
        performLoad(aJSONObject);
    }
    /**
     * Creates the list on first use, covering tracks built from JSON.
     */
    public void addImage(ProductImage aImage){
    	if(imageSet==null){
    		imageSet = new ArrayList<ProductImage>();
    	}
    	imageSet.add(aImage);
    }
    public void clearImages(){
        if(imageSet!=null){
            imageSet.clear();
        }
    }
    public String getAlbum() {
        return album;
    }
    public String getDownloadHref() {
        return downloadHref;
    }

    public int getDownloadsDone() {
        return downloadsDone;
    }

    public int getDownloadsLeft() {
        return downloadsLeft;
    }
    public int getDuration() {
        return duration;
    }

    /**
     * Scales duration by 1000 before formatting, e.g. 215 becomes 215000 for Utils.makeTime.
     */
    public String getDurationString() {
        return Utils.makeTime(duration*1000);
    }
    
    /**
     * Nearest-height choice: returns the location of the closest image, the earliest one on ties,
     * or null when there are no images.
     */
    public String getImg(int aTargetHeight){
        if(imageSet==null||imageSet.size()==0)
        	return null;
        int lMinIndex = 0;
        int lMinDiff = Integer.MAX_VALUE;
        for(int Index=0;Index<imageSet.size();Index++){
        	if(Math.abs(imageSet.get(Index).getHeight()-aTargetHeight)<lMinDiff){
        		lMinDiff = Math.abs(imageSet.get(Index).getHeight()-aTargetHeight);
        		lMinIndex = Index;
        	}
        }
        return imageSet.get(lMinIndex).getLocation();
    }
    public Date getReleaseDate() {
        return iReleaseDate;
    }
    public String getSampleHref() {
        return sampleHref;
    }
    /**
     * Null is stored as an empty string, unlike the Unknown set by the empty constructor.
     */
    public void setAlbum(String aAlbum) {
    	if(aAlbum!=null){
    		this.album = aAlbum;
    	}
    	else{
    		this.album = "";
    	}
        
    }
    public void setDownloadHref(String aDownloadHref) {
        this.downloadHref = aDownloadHref;
    }

    public void setDownloadsDone(int aDownloadsDone) {
        this.downloadsDone = aDownloadsDone;
    }

    public void setDownloadsLeft(int aDownloadsLeft) {
        this.downloadsLeft = aDownloadsLeft;
    }
    public void setDuration(int aDuration) {
        this.duration = aDuration;
    }
    public void setReleaseDate(Date aReleaseDate) {
        this.iReleaseDate = aReleaseDate;
    }
    public void setSampleHref(String aSampleHref) {
        this.sampleHref = aSampleHref;
    }

}
