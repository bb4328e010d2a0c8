/*
 * Converts the auto-download setting in both directions between its stored values (never, always,
 * wifi) and the GlobalStrings display text. Input matching neither always nor wifi falls back to
 * never in either direction. Both methods call equals on their argument, so null input throws
 * NullPointerException.
 */
package com.flipkart.mapper;

import com.flipkart.managers.FlytePreferenceManager;
import com.flipkart.utils.GlobalStrings;

public class FlyteMapper {
	
	public static String getDisplayableAutoDownload(String aAutoDownloadPreference){
		if(aAutoDownloadPreference.equals(FlytePreferenceManager.VALUE_auto_download_always)){
			return GlobalStrings.autoDownloadAlways.getStringVal();
		}else if(aAutoDownloadPreference.equals(FlytePreferenceManager.VALUE_auto_download_wifi)){
			return GlobalStrings.autoDownloadWiFi.getStringVal();
		}
		return GlobalStrings.autoDownloadNever.getStringVal();
	}
	
	public static String getPersistableAutoDownload(String aAutoDownload){
		String tAutoDownloadPref = FlytePreferenceManager.VALUE_auto_download_never;
		if(aAutoDownload.equals(GlobalStrings.autoDownloadAlways.getStringVal())){
			tAutoDownloadPref = FlytePreferenceManager.VALUE_auto_download_always;
		}else if(aAutoDownload.equals(GlobalStrings.autoDownloadWiFi.getStringVal())){
			tAutoDownloadPref = FlytePreferenceManager.VALUE_auto_download_wifi;
		}
		return tAutoDownloadPref;
	}

}
