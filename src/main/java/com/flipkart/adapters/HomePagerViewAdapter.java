/*
 * Pages through the home page categories, with one fragment per category. Categories of type
 * "digitalsongs" get a track list page, and all others get an album grid. A sparse array maps each
 * position to its fragment: entries are added on creation and instantiation and removed on
 * destroy, so getFragment returns the live page. The state counter decides whether instantiateItem
 * refreshes a fragment through updateView; setState resets it.
 */
package com.flipkart.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.flipkart.components.Category;
import com.flipkart.components.LandingPageData;
import com.flipkart.fragments.HomePageFragment;

public class HomePagerViewAdapter extends FragmentStatePagerAdapter {
	
	protected LandingPageData iLandingPageData;
	protected SparseArray<Fragment> iPageReferenceMap;
	/**
	 * Counts refreshes. Below UPDATED each instantiation refreshes its page; for example, starting
	 * at NEEDS_REFRESH the first three instantiations refresh, taking state through 1, 2 and 3.
	 */
	private int state;

    public static final int NEEDS_REFRESH = 0;
    public static final int UPDATED = 3;
	 
	public HomePagerViewAdapter(FragmentManager fm, LandingPageData landingPageData, int currentPageIndex, ViewPager w, int state) {
		super(fm);
		this.iLandingPageData = landingPageData;
		this.state = state;
		iPageReferenceMap = new SparseArray<Fragment>();
	}//method

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Removing the entry keeps the map limited to pages that still exist.
		iPageReferenceMap.remove(position);
	}//method

    @Override
    public int getCount() {
        return iLandingPageData.getCategories().size();
    }//method
    
    public Fragment getFragment(int position) {
    	return iPageReferenceMap.get(position);
    }//method

    @Override
    public Fragment getItem(int position) {
    	Fragment item = null;
        if (iLandingPageData.getCategories().get(position).getType().equals("digitalsongs")) {
        	// The tab title is turned into the page name for a song page's analytics.
        	String pageTitle = getPageTitle(position).toString();
        	String pageName = HomePageFragment.preparePageName(pageTitle);
            item = HomePagerTrackView.newInstance(position,pageName,HomePageFragment.iPageType);
        }else {
    		item = HomePagerGridView.newInstance(position);
        }//else
        
        iPageReferenceMap.put(position, item);
        return item;
    }//method

    @Override
    public CharSequence getPageTitle(int position) {
        return iLandingPageData.getCategories().get(position).getTitle();
    }//method

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	Fragment iFragment = null;
        Object obj = super.instantiateItem(container, position);
        // Records the fragment from the base class too, which covers fragments it already held
        // without calling getItem.
        iPageReferenceMap.put(position, (Fragment)obj);
        if(state != UPDATED){
        	if (obj instanceof HomePagerTrackView) {
        		iFragment = (HomePagerTrackView)obj;
	        	((HomePagerTrackView)iFragment).updateView();
	    	} else if (obj instanceof HomePagerGridView) {
	    		iFragment = (HomePagerGridView)obj;
	        	((HomePagerGridView)iFragment).updateView();
	    	}//else
        	// After three refreshes state reaches UPDATED, and later instantiations return
        	// fragments unchanged.
        	state++;
        } else {
        	iFragment = (Fragment)obj;
        }//else
        
        return iFragment;
    }//method

    /**
     * Setting NEEDS_REFRESH makes the next three instantiations reload their data from the cache.
     */
    public void setState(int state){
        this.state = state;
    }//method
    
}//class
