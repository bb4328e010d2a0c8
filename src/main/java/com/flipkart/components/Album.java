/*
 * An album product parsed from JSON after Product's own parsing. It reads the track count,
 * contributors, release date, two sets of sized images, a static-content flag and, when asked,
 * full Track objects. Each JSON section is read in its own try block, so a malformed section falls
 * back to a default without stopping the others. getImg and getErrorImg pick from their image list
 * the entry whose height is closest to a requested size. Getters and setters hand over and replace
 * the lists directly rather than copying them.
 */
package com.flipkart.components;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Album extends Product {

    protected String releaseDate;
    protected int trackCount;
    protected boolean hasImage;
    /**
     * Must be set before performLoad runs. The two-argument constructor assigns it first, the
     * one-argument JSON constructor sets false, and the tracks array is skipped unless it is true.
     */
    protected boolean loadTracks;

    protected List<Track> trackList;

    protected List<String> contributorList;

    protected List<ProductImage> imageSet;
    protected List<ProductImage> errorImgSet;

    /**
     * Initialised true here, but every constructor resets it to false, so it is true only after
     * setFree(true).
     */
    protected boolean isFree = true;

    public Album() {
        super();
        releaseDate = "";
        trackCount = 0;
        hasImage = false;
        isFree = false;
        trackList = new ArrayList<Track>();
        contributorList = new ArrayList<String>();
        imageSet = new ArrayList<ProductImage>();
        errorImgSet = new ArrayList<ProductImage>();
    }

    public Album(JSONObject newJSONAlbum) {
        super();
        loadTracks = false;
        trackList = new ArrayList<Track>();
        contributorList = new ArrayList<String>();
        hasImage = false;
        isFree = false;
        imageSet = new ArrayList<ProductImage>();
        errorImgSet = new ArrayList<ProductImage>();
        performLoad(newJSONAlbum);
    }

    public Album(JSONObject newJSONAlbum, boolean shouldLoadTracks) {

        super();
        loadTracks = shouldLoadTracks;
        trackList = new ArrayList<Track>();
        contributorList = new ArrayList<String>();
        hasImage = false;
        isFree = false;
        imageSet = new ArrayList<ProductImage>();
        errorImgSet = new ArrayList<ProductImage>();
        performLoad(newJSONAlbum);
    }

    public void addContributor(String contributor) {
        contributorList.add(contributor);
    }

    public void addErrorImage(ProductImage errorImg) {
        errorImgSet.add(errorImg);
    }

    public void addImage(ProductImage img) {
        imageSet.add(img);
    }

    public void addTrack(Track newTrack) {
        trackList.add(newTrack);
    }

    public List<String> getContributorList() {
        return contributorList;
    }

    /**
     * Linear scan that keeps the first image with the smallest absolute height difference; the
     * comparison is strict, so a tie keeps the earlier index. For heights 100, 200 and 300 with
     * size 160, the differences are 60, 40 and 140, so the 200 image's location is returned.
     * Returns null when the list is null or empty.
     */
    public String getErrorImg(int size) {
        if (errorImgSet != null && errorImgSet.size() != 0) {
            // Pick the error image whose height is closest to the requested size
            int closeIndex = 0;
            int diff = Integer.MAX_VALUE;
            for (int i = 0; i < errorImgSet.size(); i++) {
                if (Math.abs(((ProductImage) errorImgSet.get(i)).getHeight() - size) < diff) {
                    diff = Math.abs(((ProductImage) errorImgSet.get(i)).getHeight()
                            - size);
                    closeIndex = i;
                }
            }
            return ((ProductImage) errorImgSet.get(closeIndex)).getLocation();
        } else
            return null;
    }

    public List<ProductImage> getImageSet() {
        return imageSet;
    }

    /**
     * Same nearest-height rule as getErrorImg, applied to imageSet; returns null for a null or
     * empty set.
     */
    public String getImg(int size) {
        if (imageSet != null && imageSet.size() != 0) {
            int closeIndex = 0;
            int diff = Integer.MAX_VALUE;
            for (int i = 0; i < imageSet.size(); i++) {
                if (Math.abs(((ProductImage) imageSet.get(i)).getHeight() - size) < diff) {
                    diff = Math.abs(((ProductImage) imageSet.get(i)).getHeight()
                            - size);
                    closeIndex = i;
                }
            }
            return ((ProductImage) imageSet.get(closeIndex)).getLocation();
        } else
            return null;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public List<Track> getTrackList() {
        return trackList;
    }

    @Override
    public boolean isFree() {
        return isFree;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    @Override
    protected void performLoad(JSONObject rawAlbum) {
        // Product's parsing runs before the album-specific keys are read.
        super.performLoad(rawAlbum);

        try {
            // trackCount is the length of track_ids whether or not tracks are loaded, so three ids
            // give 3 even when trackList stays empty.
            JSONArray array = rawAlbum.getJSONArray("track_ids");
            trackCount = array.length();
        } catch (Exception exc) {
            trackCount = 0;
        }

        try {
            JSONArray contr = rawAlbum.getJSONObject("attributesOriginal")
                    .getJSONArray("contributor");
            for (int ri = 0; ri < contr.length(); ri++) {
                try {
                    // An entry without a value string is skipped, and the remaining contributors
                    // still load.
                    String conName = contr.getJSONObject(ri).getString("value");
                    contributorList.add(conName);
                } catch (Exception exc) {
                }
            }
        } catch (Exception exc) {
            // A missing attributesOriginal or contributor array gives the single entry "Unknown";
            // an empty array leaves the list empty.
            contributorList = new ArrayList<String>();
            contributorList.add("Unknown");
        }

        try {
            releaseDate = rawAlbum.getJSONObject("attributesOriginal").getString(
                    "release_date");
        } catch (Exception exc) {
            releaseDate = "";
        }

        try {
            JSONObject rawImages = rawAlbum.getJSONObject("image");
            for (int i = 0; i < rawImages.length(); i++) {
                // Keys are of the form "<height>x<width>"
                String key = rawImages.names().getString(i);
                JSONObject imageJson = rawImages.getJSONObject(key);
                ProductImage imgs = new ProductImage(imageJson);
                // For key "200x150", split gives ["200", "150"], so h is 200 and w is 150. A key
                // with no x or with non-numeric parts throws, which ends the loop and keeps the
                // images added so far.
                String[] wh = key.split("x");
                int h = Integer.parseInt(wh[0]);
                int w = Integer.parseInt(wh[1]);
                imgs.setHeight(h);
                imgs.setWidth(w);
                imageSet.add(imgs);
            }
        } catch (Exception exc) {
            System.out.println("Error getting images:" + exc.getMessage());
        }

        try {
            // Parsed the same way as the main images but into errorImgSet; the two sets fail
            // independently.
            JSONObject errorImgJson = rawAlbum.getJSONObject("errorImage");
            for (int i = 0; i < errorImgJson.length(); i++) {
                String key = errorImgJson.names().getString(i);
                JSONObject imageJson = errorImgJson.getJSONObject(key);
                ProductImage imgs = new ProductImage(imageJson);
                String[] wh = key.split("x");
                int h = Integer.parseInt(wh[0]);
                int w = Integer.parseInt(wh[1]);
                imgs.setHeight(h);
                imgs.setWidth(w);
                errorImgSet.add(imgs);
            }
        } catch (Exception exc) {
            System.out.println("Error getting error-images:" + exc.getMessage());
        }

        try {

            String hasStatic = rawAlbum.getString("hasStaticContents");
            // The comparison ignores case, so "TRUE" or "True" also count; any other text, or a
            // missing key, gives false.
            if (hasStatic.compareToIgnoreCase("true") == 0) {
                hasImage = true;
            } else {
                hasImage = false;
            }

        } catch (Exception exc) {
            hasImage = false;
        }

        // Runs only when tracks were requested; a failure partway through keeps the tracks parsed
        // so far.
        if (loadTracks) {
            try {
                JSONArray rawTrackArr = rawAlbum.getJSONArray("tracks");
                for (int track_i = 0; track_i < rawTrackArr.length(); track_i++) {

                    JSONObject rawTrack = rawTrackArr.getJSONObject(track_i);

                    Track newTrack = new Track(rawTrack);
                    trackList.add(newTrack);
                }
            } catch (Exception exc) {
            }
        }
    }

    public void setContributorList(List<String> contributorList) {
        this.contributorList = contributorList;
    }

    public void setErrorImgSet(List<ProductImage> errorImgSet) {
        this.errorImgSet = errorImgSet;
    }

    @Override
    public void setFree(boolean isFree) {
        this.isFree = isFree;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public void setImageSet(List<ProductImage> imageSet) {
        this.imageSet = imageSet;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public void setTrackList(List<Track> trackList) {
        this.trackList = trackList;
    }

}
