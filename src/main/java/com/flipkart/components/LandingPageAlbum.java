/*
 * Album entry for a landing page. It extends Product with a list of contributor names, a single
 * image string and its own free flag. Two static helpers pick, from a list of (Size, string)
 * pairs, the entry whose height is nearest a target height.
 */
package com.flipkart.components;

import android.util.Pair;

import com.flipkart.utils.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LandingPageAlbum extends Product {
    /**
     * Hides Product's isFree. The overrides below read and write this field instead, and the
     * constructor resets it to false.
     */
    protected boolean isFree=true;
    protected List<String> contributorList;
    String iImage=null;

    public LandingPageAlbum() {
        isFree = false;
        contributorList = new ArrayList<String>();
    }

    /**
     * Returns the string half of the nearest-height pair, or null for an empty or null list. Ties
     * keep the earlier pair; e.g. heights 100 and 300 with target 200 choose the 100 pair.
     */
    public static String getErrorImgUrl(List<Pair<Size, String>> aImageSet,int aTargetHeight){
        if(aImageSet==null||aImageSet.size()==0)
            return null;
        int lMinIndex = 0;
        int lMinDiff = Integer.MAX_VALUE;
        for(int Index=0;Index<aImageSet.size();Index++){
            if(Math.abs(aImageSet.get(Index).first.getHeight()-aTargetHeight)<lMinDiff){
                lMinDiff = Math.abs(aImageSet.get(Index).first.getHeight()-aTargetHeight);
                lMinIndex = Index;
            }
        }
        return aImageSet.get(lMinIndex).second;
    }

    /**
     * Makes the same nearest-height choice, then appends the chosen string as a res parameter on
     * the given URL through UrlUtils.appendParam. With no pairs, the URL comes back unchanged.
     */
    public static String prepareImageUrl(String aImageUrl,List<Pair<Size, String>> aImageSet,int aTargetHeight) throws UnsupportedEncodingException {
        if(aImageSet==null||aImageSet.size()==0)
            return aImageUrl;
        int lMinIndex = 0;
        int lMinDiff = Integer.MAX_VALUE;
        for(int Index=0;Index<aImageSet.size();Index++){
            if(Math.abs(aImageSet.get(Index).first.getHeight()-aTargetHeight)<lMinDiff){
                lMinDiff = Math.abs(aImageSet.get(Index).first.getHeight()-aTargetHeight);
                lMinIndex = Index;
            }
        }
        return UrlUtils.appendParam(aImageUrl,"res",aImageSet.get(lMinIndex).second);
    }
    public void addContributor(String aContributor){
        contributorList.add(aContributor);
    }

    public List<String> getContributorList() {
        return contributorList;
    }
    public String getImage(){
        return iImage;
    }

    @Override
    public boolean isFree() {
        return isFree;
    }

    public void setContributorList(List<String> aContributorList) {
        this.contributorList = aContributorList;
    }

    @Override
    public void setFree(boolean aIsFree) {
        this.isFree = aIsFree;
    }

    public void setImage(String aImage) {
        this.iImage = aImage;
    }


}
