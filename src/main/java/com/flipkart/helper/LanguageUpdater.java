/*
 * Fetches the language list from the server and saves it to preferences, keeping the user's recent
 * languages at the front. updateLanguagesList sends the request with this object as the response
 * handler. The callback parses the names, rebuilds the Language list in server order, then moves
 * each remembered recent language back to the top.
 */
package com.flipkart.helper;

import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestLanguages;
import com.flipkart.api.jackson.response.FkApiResponseLanguages;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.fragments.Language;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.managers.FlytePreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class LanguageUpdater implements FkApiResponseHandler {
  public LanguageUpdater(){}
  
  @Override
  public void offerFkApiResponseEvent(FkApiRequestHandler pSource,
      TFkApiResponseHandlerEvent pEvent, FkApiRequest pRequest, String pResponseObject) {
    FkApiResponseLanguages languages = new FkApiResponseLanguages(pResponseObject);
    languages.populateResponseObject();
    List<String> currentLanguageList = languages.getLanguages();
    // An empty response leaves the stored list untouched.
    if(currentLanguageList.size() > 0){
      List<Language> existingLanguageList = FlytePreferenceManager.instance.getLanguages();
      List<String> recentLanguageNamesTemp = new ArrayList<String>();
      int numberRecentLanguages = FlytePreferenceManager.instance.getRecentLanguageCount();
      // Assumes the stored list has at least as many entries as the recent count, with the recent
      // ones first; their names are copied before the list is cleared.
      for(int i = 0; i < numberRecentLanguages; i++) {
        String languageName = existingLanguageList.get(i).languageName();
        recentLanguageNamesTemp.add(languageName);
      }
      existingLanguageList.clear();
      // Create the languages from the string list of language names
      for(int i = 0; i < currentLanguageList.size(); i++){
        existingLanguageList.add(new Language(i, currentLanguageList.get(i)));
      }
      // Move the existing languages if they have moved up or down
      for(int i = numberRecentLanguages - 1; i >= 0; i--){
        String languageName = recentLanguageNamesTemp.get(i);
        for(int j = 0; j < existingLanguageList.size(); j++){
          if (languageName.equals(existingLanguageList.get(j).languageName())){
            Language recentLanguage = existingLanguageList.remove(j);
            existingLanguageList.add(0, recentLanguage);
            break;
          }
        }
      }
      FlytePreferenceManager.instance.setLanguageList(existingLanguageList);
    }
  }
   
  public void updateLanguagesList(){
    FkApiRequestLanguages languageRequest = new FkApiRequestLanguages();
    FkApiRequestHandler requestHandler = new FkApiRequestHandler(this);
    requestHandler.sendRequest(languageRequest);
  }

}
