/*
 * Container for a landing page's categories, image resolution pairs and error image pairs. copy
 * produces new lists holding the same entries.
 */
package com.flipkart.components;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class LandingPageData {
    private List<Category> iCategories;
    private List<Pair<Size, String>> iImageResList;
    private List<Pair<Size, String>> iErrorImageList;
    
    /**
     * Shallow copy: the lists are new, but the Category and Pair objects are shared. All three
     * lists must be set first, since the ArrayList copy constructor throws NullPointerException on
     * null.
     */
    public LandingPageData copy(){
        LandingPageData lLPDCopy = new LandingPageData();
        lLPDCopy.setCategories(new ArrayList<Category>(getCategories()));
        lLPDCopy.setImageResList(new ArrayList<Pair<Size,String>>(getImageResList()));
        lLPDCopy.setErrorImageList(new ArrayList<Pair<Size,String>>(getErrorImageList()));
        return lLPDCopy;
        
    }

    public List<Category> getCategories() {
        return iCategories;
    }
    
    public List<Pair<Size, String>> getErrorImageList() {
        return iErrorImageList;
    }

    public List<Pair<Size, String>> getImageResList() {
        return iImageResList;
    }

    public void setCategories(List<Category> aCategories) {
        this.iCategories = aCategories;
    }

    public void setErrorImageList(List<Pair<Size, String>> aErrorImageList) {
        this.iErrorImageList = aErrorImageList;
    }
    
    public void setImageResList(List<Pair<Size, String>> aImageResList) {
        this.iImageResList = aImageResList;
    }
}
