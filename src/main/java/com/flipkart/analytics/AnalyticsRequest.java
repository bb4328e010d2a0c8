/*
 * Builds one analytics hit by writing variables onto the AppMeasurement object in the public
 * tracker field. Callers must assign tracker before calling any setter, because every setter
 * dereferences it. Some setters replace tracker.events and others append with a comma, so call
 * order decides the final event list: a replacing setter called after an appending one discards
 * the events added before it. setTrackPageView and setTrackEvent set trackEvent, which
 * AnalyticsRequestProcessor later reads to choose between a page view and a link call.
 */
package com.flipkart.analytics;

import android.net.ConnectivityManager;

import com.flipkart.components.Product;
import com.flipkart.components.Track;
import com.flipkart.components.downloader.PendingDownloadSong;
import com.flipkart.miscellaneous.appSettings;
import com.omniture.AppMeasurement;

public class AnalyticsRequest {
	
	/**
	 * These names are static but not final, so any code can reassign these shared values.
	 */
	static public String iWalletTopupInitiatedLinkName = "WalletTopupStart";
	static public String iWalletTopupSuccessLinkName = "WalletTopupSuccess";
	static public String iWalletTopupFailureLinkName = "WalletTopupFailure";

	static public String iSignupStartsLinkName = "RegistrationStarts";
	static public String iSignupCompletesLinkName = "RegistrationCompletes";

	static public String iFbTimelineSharingEnabled = "FacebookConnectEnabled";
	static public String iFbTimelineSharingDisabled = "FacebookConnectDisabled";

	static public String iImportSongEnabled = "ImportSongEnabled";
	static public String iImportSongDisabled = "ImportSongDisabled";
	
	static public String iAlbumRecommendationsShown = "AlbumRecommendationsShown";
	
	static public String iAutosuggestLinkName = "AutoSuggest";
	
	/**
	 * Holds two events joined by a comma: setTrackPreviewParams replaces events with it, and
	 * setAlbumViewParams appends it.
	 */
	private String productView = "prodView,event2";

	public void setAccountSettings()
	{
		// Only eVar30 changes here, and events are left untouched.
		tracker.eVar30 = appSettings.instance.getBitrate();
	}
	
	public void setSignupStartParams() {
		tracker.events = "event3";//Registration Starts
	}

	//Only one of the following params will be given at a time
	public void setSearchParams(String searchText, String filterText, String searchType, boolean omitEvent6, boolean skipSearchTracking)
	{
		// A non-empty filter wins over search text: it appends event9, stores the trimmed filter
		// in eVar2 and marks the request as a link event named Filter, so it is sent through
		// trackLink rather than as a page view.
		if(null != filterText && filterText.length() != 0)
		{
			tracker.eVar8 = "Filter";
			if(tracker.events!=null && tracker.events.length() != 0)
				tracker.events += ",event9";//FilterUsage
			else
				tracker.events = "event9";//FilterUsage
				
			tracker.eVar2 = filterText.trim();
			setTrackEvent("", "o", "Filter");
		}
		else
		{
			// Otherwise the request always becomes a page view, even when skipSearchTracking
			// suppresses the search variables. For example, with empty events and omitEvent6 true,
			// events becomes "event7" and then "event7,event1".
			if(!skipSearchTracking)
			{
				tracker.eVar8 = "Search";
				if(tracker.events!=null && tracker.events.length() != 0)
					tracker.events += (omitEvent6 ? ",event7" : ",event6,event7");//SearchUsage,SearchResultsLoaded
				else
					tracker.events = (omitEvent6 ? "event7" : "event6,event7");//SearchUsage,SearchResultsLoaded
				// A null searchText throws here whenever search tracking runs.
				tracker.eVar6 = searchText.toLowerCase();
				tracker.eVar9 = searchType;
			}
			setTrackPageView();
		}
	}
	
	public void setFilterParams(String eVar14) {
		tracker.eVar14 = eVar14;
	}
		
	public void setTrackPreviewParams(Track obj)
	{
		// Replaces events, discarding anything appended earlier.
		tracker.events = productView;
		tracker.eVar26 = obj.getTitle();
		// Only one trailing pipe is stripped, so "Pop|" becomes "Pop" but "Pop||" becomes "Pop|",
		// and null passes through unchanged.
		tracker.eVar1 = obj.getGenre() != null && obj.getGenre().endsWith("|") ? obj.getGenre().substring(0, obj.getGenre().length() - 1) : obj.getGenre();
		tracker.eVar2 = obj.getLanguage() != null && obj.getLanguage().endsWith("|") ? obj.getLanguage().substring(0, obj.getLanguage().length() - 1) : obj.getLanguage();
		tracker.eVar18 = obj.getLabel();
		// The empty slots between semicolons leave quantity, price and events blank; only the id
		// and the eVar22 value are filled.
		tracker.products = ";" + obj.getId() + ";;;;eVar22=Track";
	}

	public void setLoginParams()
	{
		tracker.events = "event5";
	}

	public void setSignupSuccessfulParams()
	{
		tracker.events = "event4";//Registration Completes
	}

	public void setAutosuggestSearchParams()
	{
		tracker.events = "event10";//AutoSuggestSearchUsage
	}

	public void setPageParams(String pageName, String pageType)
	{
		tracker.pageName = pageName;
		tracker.pageType = pageType;
		tracker.eVar3 = pageType;
		tracker.prop3 = pageType;
		// Direct, Unknown and any unmatched login type share one value; Facebook and Google get
		// their own, and prop4 then mirrors eVar4.
		if(appSettings.instance.isLoggedIn())
		{
			if(appSettings.instance.getLastLoginType() == appSettings.LoginType.ELoginTypeDirect || appSettings.instance.getLastLoginType() == appSettings.LoginType.ELoginTypeUnknown)
				tracker.eVar4 = "login:flipkart";
			else if(appSettings.instance.getLastLoginType() == appSettings.LoginType.ELoginTypeFacebook)
				tracker.eVar4 = "login:facebook";
			else if(appSettings.instance.getLastLoginType() == appSettings.LoginType.ELoginTypeGoogle)
				tracker.eVar4 = "login:google";
			else
				tracker.eVar4 = "login:flipkart";
		}
		else
			tracker.eVar4 = "logout";
		tracker.prop4 = tracker.eVar4;
		// When logged out, eVar5 and prop5 are not cleared and keep whatever the tracker already
		// held.
		if(appSettings.instance.isLoggedIn())
		{
			tracker.eVar5 = appSettings.instance.getAccountId();
			tracker.prop5 = tracker.eVar5;
		}
	}

	public void setWalletTopupInitiatedParams()
	{
		tracker.events = "event17";//Wallet Top-up Initiated
	}

	public void setWalletTopupFailureParams()
	{
		tracker.events = "event20";//Wallet Top-up Failed
	}
	
	public void setWalletTopupSuccessParams()
	{
		tracker.events = "event36";//Wallet Top-up Successful
	}

	public void setWalletTopupPaymentMethodAndAmountVariables(String paymentMethod, int amount) {
		tracker.eVar23 = paymentMethod;
		// The amount is written as a decimal string, so 500 becomes "500".
		tracker.eVar42 = Integer.toString(amount);
	}
	
	public void setInsufficientBalanceParams()
	{
		if(tracker.events!=null && tracker.events.length() != 0)
			tracker.events += ",event8";//InsufficientBalance
		else
			tracker.events = "event8";//InsufficientBalance
	}

	public void setTrackPlayParams(String playListName)
	{
		// Replaces events rather than appending to them.
		tracker.events = "event13";//PlayTrack
		tracker.eVar41 = playListName;
	}

	public void setTrackEnqueParams(String playListName)
	{
		tracker.events = "event14";//QueueTrack
		tracker.eVar41 = playListName;
	}

	public void setPurchaseSuccessParams(String productType, Track obj)
	{
		tracker.eVar23 = "Wallet";
		tracker.eVar25 = productType;
		// Events are left untouched here; the cost goes into the product's own events slot. For
		// example, id 7, cost 10 and genre Pop give ";7;;;event24=10;eVar22=Pop".
		tracker.products = ";" + obj.getId() + ";;;event24=" + obj.getCost() + ";eVar22=" + obj.getGenre();
	}

	public void setAlbumRecommendationsLoadedParams(String productId, int count) {
		tracker.events = "event45";
		// For example, productId "X1" with count 3 gives "AP_X1_NR_3".
		tracker.eVar51 = String.format("AP_%s_NR_%d", productId, count);
	}

	public void setRecommendedAlbumLoadedParams(String productId, String recType, int count) {
		// Writes only eVar11 and adds no event; productId "X1", recType "rc" and count 3 give
		// "AP_X1_RC_rc_3".
		tracker.eVar11 = String.format("AP_%s_RC_%s_%d", productId, recType, count);
	}

	public void setRecommendedProductPurchasedParams(String productId, String recType, int count) {
		if(tracker.events!=null && tracker.events.length() != 0)
			tracker.events += ",event16";
		else
			tracker.events = "event16";
		
		// Reuses the loaded-album setter to fill eVar11 once event16 has been appended.
		setRecommendedAlbumLoadedParams(productId, recType, count);
	}
	
	public void setAddAlbumToCartParams(Product obj) {

		if(tracker.events!=null && tracker.events.length() != 0)
			tracker.events += ",scAdd";//Add To Cart
		else
			tracker.events = "scAdd";//Add To Cart
		
		// Copies whatever pageName setPageParams last set, so it should run first for eVar20 to
		// hold the current page.
		tracker.eVar20 = tracker.pageName;

		tracker.eVar1 = obj.getGenre() != null && obj.getGenre().endsWith("|") ? obj.getGenre().substring(0, obj.getGenre().length() - 1) : obj.getGenre();
		tracker.products = ";" + obj.getId() + ";;;;eVar22=Album";
	}
	
	public void setAddTrackToCartParams(Track obj) {

		if(tracker.events!=null && tracker.events.length() != 0)
			tracker.events += ",scAdd";//Add To Cart
		else
			tracker.events = "scAdd";//Add To Cart
		
		tracker.eVar20 = tracker.pageName;

		tracker.eVar1 = obj.getGenre() != null && obj.getGenre().endsWith("|") ? obj.getGenre().substring(0, obj.getGenre().length() - 1) : obj.getGenre();
		tracker.products = ";" + obj.getId() + ";;;;eVar22=Track";
	}

	public void setAlbumViewParams(String productId, String title, String genre,
			String language, String label) {
		
		// Appends both prodView and event2 to any existing events.
		if(tracker.events!=null && tracker.events.length() != 0)
			tracker.events += "," + productView;
		else
			tracker.events = productView;
		
		tracker.eVar26 = title;
		tracker.eVar1 = genre != null && genre.endsWith("|") ? genre.substring(0, genre.length() - 1) : genre;
		tracker.eVar2 = language != null && language.endsWith("|") ? language.substring(0, language.length() - 1) : language;
		tracker.eVar18 = label;
		tracker.products = ";" + productId + ";;;;evar22=Album";
	}

	public void setLanguageSelectedParam(String language, boolean subsequent)
	{
		tracker.eVar15 = language;
		// Only the first selection records event18; subsequent calls update eVar15 alone and leave
		// events as they are.
		if(!subsequent)
			tracker.events = "event18";
	}

	public void setImportFromSdCardParams(boolean enabled)
	{
		if(enabled)
			tracker.events = "event40";//import Enable
		else
			tracker.events = "event41";//import Disable
	}

	public void setAlbumOrderConfirmationParams(Product prodObj, String orderId) {
		if(tracker.events!=null && tracker.events.length() != 0)
			tracker.events += ",purchase";
		else
			tracker.events = "purchase";
		
		// The order id goes into both purchaseID and eVar25.
		tracker.purchaseID = orderId;
		tracker.eVar25 = orderId;//OrderId

		tracker.eVar26 = prodObj.getTitle();
		tracker.eVar2 = prodObj.getLanguage() != null && prodObj.getLanguage().endsWith("|") ? prodObj.getLanguage().substring(0, prodObj.getLanguage().length() - 1) : prodObj.getLanguage();
		tracker.eVar18 = prodObj.getLabel();
		tracker.eVar23 = "Wallet";
		// Quantity is fixed at 1 and the selling price fills the price slot, so id 42 priced 99
		// gives ";42;1;99;;evar22=Album".
		tracker.products = ";" + prodObj.getId() + ";1;" + prodObj.getSellingPrice() + ";;evar22=Album";
	}

	public void setTrackOrderConfirmationParams(Track prodObj, String orderId) {
		
		if(tracker.events!=null && tracker.events.length() != 0)
			tracker.events += ",purchase";
		else
			tracker.events = "purchase";
		
		tracker.purchaseID = orderId;
		tracker.eVar25 = orderId;//OrderId

		tracker.eVar26 = prodObj.getTitle();
		tracker.eVar2 = prodObj.getLanguage() != null && prodObj.getLanguage().endsWith("|") ? prodObj.getLanguage().substring(0, prodObj.getLanguage().length() - 1) : prodObj.getLanguage();
		tracker.eVar18 = prodObj.getLabel();
		tracker.eVar23 = "Wallet";
		tracker.products = ";" + prodObj.getId() + ";1;" + prodObj.getSellingPrice() + ";;evar22=Track";
	}

	public void setDownloadStartCompleteParams(PendingDownloadSong obj, boolean isStart)
	{
		if(isStart)
		{
			tracker.events = "event12";//DownloadStart
			// Download details go into prop8 only for a start whose download ran uninterrupted.
			if(obj != null && obj.isDlUninterrupted)
			{
				try
				{
					// Integer division by 1000, so 2,500,000 bytes gives 2500.
					long	kb = obj.getBytesTotal()/(long)1000;
					long	sec = obj.iDlEndTime - obj.iDlStartTime;
					String	conn = "UNKNOWN";

					if(obj.iNetInfo != null)
					{
						// All mobile subtypes collapse to MOBILE, and any type not listed stays
						// UNKNOWN.
						switch(obj.iNetInfo.getType())
						{
							case ConnectivityManager.TYPE_WIFI:
								conn = "WIFI";
								break;
								
							case ConnectivityManager.TYPE_MOBILE:
							case ConnectivityManager.TYPE_MOBILE_DUN:
							case ConnectivityManager.TYPE_MOBILE_HIPRI:
							case ConnectivityManager.TYPE_MOBILE_MMS:
							case ConnectivityManager.TYPE_MOBILE_SUPL:
								conn = "MOBILE";
								break;
								
							case ConnectivityManager.TYPE_WIMAX:
								conn = "WIMAX";
								break;
								
							default:
								break;
						}
					}

					// For example, 2500 and 40 over Wi-Fi give "2500,40,WIFI"; any exception while
					// building it leaves prop8 unchanged.
					tracker.prop8 = String.format("%d,%d,%s", kb, sec, conn);
				}
				catch(Exception ex){}
			}
		}
		else
			tracker.events = "event11";//DownloadComplete

		// These fields are set for both start and complete, and a null language or label becomes
		// an empty string.
		if(obj != null)
		{
			tracker.eVar26 = obj.getTitle();
			tracker.eVar2 = obj.getLanguage() == null ? "" : obj.getLanguage();
			tracker.eVar18 = obj.getLabel() == null ? "" : obj.getLabel();
			tracker.products = ";" + obj.getFsn() + ";;;;eVar22=Track";
		}
	}

	
	//ADOBE TRACKING
	public AppMeasurement tracker;
	/**
	 * When true, the processor calls trackLink with the three link fields; when false, it calls
	 * track() as a page view. Whichever of setTrackPageView or setTrackEvent ran last decides the
	 * value.
	 */
	public boolean trackEvent;
	public String linkUrl;
	public String linkType;
	public String linkName;

	public void setTrackPageView()
	{
		if(tracker.events!=null && tracker.events.length() != 0)
			tracker.events += ",event1";
		else
			tracker.events = "event1";
		// Clearing the flag lets a page view override an earlier setTrackEvent.
		trackEvent = false;
	}

	public void setTrackEvent(String linkUrl, String linkType, String linkName)
	{
		trackEvent = true;
		this.linkUrl = linkUrl;
		this.linkType = linkType;
		this.linkName = linkName;
	}
}
