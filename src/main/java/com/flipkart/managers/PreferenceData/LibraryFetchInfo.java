package com.flipkart.managers.PreferenceData;

/**
 * Entity class for Library fetch information:
 * a Flag and String pair.
 *
 */
public class LibraryFetchInfo {
	
	/**
	 * None carries a null value, FetchNextUrl carries a URL and FetchFromTimeStamp carries a
	 * timestamp, as built by getLibraryFetchInfo.
	 */
	public static enum LibraryFetchStatus {
		None,
		FetchNextUrl,
		FetchFromTimeStamp
	};

	private LibraryFetchStatus status;
	private String value;
	
	public LibraryFetchInfo(LibraryFetchStatus aLibraryFetchStatus, String aValue){
		status = aLibraryFetchStatus;
		value = aValue;
	}
	public LibraryFetchStatus getLibraryFetchStatus(){
		return status;
	}
	public String getLibraryFetchValue(){
		return value;
	}
	
	
}
