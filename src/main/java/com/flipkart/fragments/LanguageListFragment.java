package com.flipkart.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.flyte.R;
import com.flipkart.managers.FlytePreferenceManager;
import com.omniture.AppMeasurement;

import java.util.List;

/**
 * {@link LanguageListFragment} lists the available languages, with the recently selected ones on top.
 */

public class LanguageListFragment extends ListFragment{
	
	/**List of languages**/
	private List<Language> languageList;
	
	/**Maintains the no of headers to be displayed in the list**/
	private int noOfListHeaders;
	
	/**Maintains the count of the number of recently seen languages**/
	private int recentLanguageCount;
	
	/**Reference to the parent activity**/
	private Activity parentActivity;
	
	public static LanguageListFragment newInstance(){
		return new LanguageListFragment();
	}
	
	/**
	 * Adapter that populates the listView with data 
	 */
	private class LanguageAdapter extends BaseAdapter{
		
		private List<Language> languages;
		
		private int noOfHeaders;
		
		public LanguageAdapter(List<Language> languages){
			this.languages = languages;
			// Fixed when the adapter is built; onActivityCreated builds a new adapter each time.
			noOfHeaders = (recentLanguageCount > 0) ? 2 : 1;
		}
		
		@Override
		public int getCount() {
			return languages.size() + noOfHeaders;
		}

		/**
		 * Rows carry no item objects or ids, so clicks are resolved from the position alone.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View rowView;
			
			//Header above the recent languages
			if(position == 0 && recentLanguageCount > 0){
				rowView = parentActivity.getLayoutInflater().inflate(R.layout.landing_language_list_heading, parent, false);
				TextView header = (TextView) rowView.findViewById(R.id.tv_language_heading);
				header.setText("RECENT LANGUAGES");
			
				//Header above all languages
			}else if(position == noOfHeaders + recentLanguageCount - 1){
					rowView = parentActivity.getLayoutInflater().inflate(R.layout.landing_language_list_heading, parent, false);
					TextView header = (TextView) rowView.findViewById(R.id.tv_language_heading);
					header.setText("ALL LANGUAGES");
			}else{
				rowView = parentActivity.getLayoutInflater().inflate(R.layout.landing_language_list_row, parent, false);
				TextView languageView = (TextView) rowView.findViewById(R.id.tv_language);
				// Row 1 is the most recent selection, shown in bold.
				if(position == 1 && recentLanguageCount > 0){
					languageView.setTypeface(null, Typeface.BOLD);
				}else{
					languageView.setTypeface(null, Typeface.NORMAL);
				}
				languageView.setText((position > (noOfHeaders + recentLanguageCount - 1)) ? languages.get(position - noOfHeaders).languageName() : languages.get(position - 1).languageName());
			}
			
			return rowView;
		}
		
	}
	
	/**
	 * Sends an analytics request when a language is selected
	 * @param languageName
	 * @param firstSelection  Tells whether this is the first time the language is selected
	 */
	private void sendLanguageSelectionAnalytics(String languageName, boolean firstSelection){
		try {
			AnalyticsRequest tAnalyticsRequest = new AnalyticsRequest();
			tAnalyticsRequest.tracker = new AppMeasurement(getActivity().getApplication());
			tAnalyticsRequest.setLanguageSelectedParam(languageName, firstSelection);
			FlyteAnalytics.sendTrackingData(tAnalyticsRequest);
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// An empty stored list means first use. It is filled from the bundled array, using each
		// index as the original position, and saved back.
		languageList = FlytePreferenceManager.instance.getLanguages();
		//Loading the language list with elements (Fetched from string.xml) when this screen is loaded
		if(languageList.size() == 0){
			Resources langResource = getResources();
			String [] languageArray = langResource.getStringArray(R.array.languages_list);
			Language languageObj;
			for(int i = 0; i < languageArray.length; i++){
				languageObj = new Language(i, languageArray[i]);
				languageList.add(languageObj);
			}
			//Updating the global language list with the new list
			FlytePreferenceManager.instance.setLanguageList(languageList);
		}
		recentLanguageCount = FlytePreferenceManager.instance.getRecentLanguageCount();
		
		//Create the language adapter with the language list loaded above
		LanguageAdapter languageAdapter = new LanguageAdapter(languageList);
    	setListAdapter(languageAdapter);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentActivity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout languageLayout = (LinearLayout)inflater.inflate(R.layout.landing_language_layout, container, false);
		//Display the tool tip on the first language load
		if(FlytePreferenceManager.instance.getFirstLanguageLoadFlag()){
			//Show the tool tip banner and the triangle pointing to the list
			RelativeLayout toolTip = (RelativeLayout) languageLayout.findViewById(R.id.language_banner);
			toolTip.setVisibility(View.VISIBLE);
			FrameLayout languageFrame = (FrameLayout) languageLayout.findViewById(R.id.fl_language_frame);
			languageFrame.setForeground(getActivity().getResources().getDrawable(R.drawable.lang_select_gray_triangle_south));
		}
        return languageLayout;
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        noOfListHeaders = (recentLanguageCount > 0) ? 2 : 1;
        
        String language;
        int languageArrayIndex;
        
        /*
        * Clicks on the headings are ignored
        */
        if(position == recentLanguageCount + noOfListHeaders - 1 || position == noOfListHeaders - 2){
        	return;
        }else{
        	// This uses the same mapping as getView: with r = 2, row 4 gives entry 2 and row 2
        	// gives entry 1.
        	if(position > (recentLanguageCount + noOfListHeaders - 1)){
        		languageArrayIndex = position - noOfListHeaders;
        	}else{
        		//Subtract with 1 to account of header
        		languageArrayIndex = position - 1;
        	}
            language = languageList.get(languageArrayIndex).languageName();
        }
        
        // Picking the current language changes nothing and closes the options without a refresh.
        if(!FlytePreferenceManager.instance.getLanguagePreference().equals(language)){
        	
        	//Telling the system that there is no need to show the tool tip for the language screen
        	FlytePreferenceManager.instance.setFirstLanguageLoadFlag(false);
        	String langObj = FlytePreferenceManager.instance.getLanguagePreference();
        	
    		//Send a language selected analytics. Flag tells whether this is the first language selection
    		if(langObj != null && langObj.length() != 0){
    			sendLanguageSelectionAnalytics(language, false);
    		}else{
    			sendLanguageSelectionAnalytics(language, true);
    		}
            FlytePreferenceManager.instance.setLanguagePreference(language);
            // The selected entry moves to the front, shifting the entries before it down by one.
            languageList.add(0, languageList.remove(languageArrayIndex));
            
            /**
             * A language picked from the full list grows the recent list, up to five entries.
             */
            if(recentLanguageCount < 5 && position > recentLanguageCount + noOfListHeaders - 1){
            	recentLanguageCount = recentLanguageCount + 1;
            	FlytePreferenceManager.instance.setRecentLanguageCount(recentLanguageCount);
            }
            
            /*Move the language just after the recent list, if there is one, back to its original order among all languages*/
            if(recentLanguageCount < languageList.size()){
            Language language2 = languageList.get(recentLanguageCount);
            
            int index = recentLanguageCount + 1;
            
            //Find the first language whose original position is greater than that of the moved language
            while(index < languageList.size() && languageList.get(index).originalPosition() <= language2.originalPosition()){
            	++index;
            }
            if(index - 1 != recentLanguageCount){
            	// Removing at r shifts the scanned entries left by one, so index - 1 is the slot
            	// before the first larger original position. Example: originals 7 at r, then 2, 6,
            	// 9: the scan stops at 9, and 7 ends between 6 and 9.
            	languageList.add(index - 1, languageList.remove(recentLanguageCount));
            }
            }
            
            // The order is persisted only when the selection changes.
            FlytePreferenceManager.instance.setLanguageList(languageList);
            
            //Update the view and display the original screen
            FlyteMainPage.instance.closeLanguageOptions(true);
        }else{
        	FlyteMainPage.instance.closeLanguageOptions(false);
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		FlyteMainPage.instance.setHeader(0);
	}
}
