/*
 * Holds the app's fixed strings: screen titles and labels, bundle and request keys, screen names
 * and purchase error codes, with each constant carrying one text value read through getStringVal.
 */
package com.flipkart.utils;

/**
 * Constant names often differ from their values; for example, search holds "Search Store" and
 * INSUFFICIENT_BALANCE holds "INSUFFICIENT_BALANCE_IN_WALLET", so comparisons with codes or keys
 * must use getStringVal, not name().
 */
public enum GlobalStrings {
	// CONSTANT LABELS
	activity("Activity"), context("Context"), response("Response"), requestType("RequestType"), search("Search Store"), 
	album("Album"), track("Track"), artist("Artist"), flyte("Flyte Home"), library("Library"), 
	/**
	 * Values are not unique: artist and albumArtist both hold "Artist", so looking up a constant
	 * by its value can return either one.
	 */
	account("Accounts And Settings"), player("Player"), selectLanguage("Select Language"), albumArtist("Artist"), 
	pendingDownloads("Pending Downloads"), artistTracks("artistTracks"), artistAlbums("artistAlbums"),
	blank("blank"), home("home"), accounts("accounts"), 
	album_id("album_id"), artist_id("artist_id"), productId("productId"), album_href("album_href"), album_count("album_count"), 
	track_href("track_href"), track_count("track_count"), artist_name("artist_name"), name("name"), 
	refineSearch("Refine Search"), reset("Reset"), language("Language"), role("role"),
	tracks("Songs"), albums("Albums"), denomination("Rs."), success("Success"),
	downloadNow("Download Now"), downloadLater("Download Later"),
	insufficientBalance("Insufficient Balance"), itemAlreadyBought("Item Already Bought"), error("Error"),
	download("Download"), reDownload("Re-Download"), playNow("Play Now"),
	walletBalance("Wallet Balance"), walletMessageWhenNotLoggedIn("Top up wallet"),
	logout("Logout"), login("Login"), notLoggedIn("Not Logged In"), loginFailed("Login Failed"), 
	yes("Yes"), confirm ("Confirm"), cancel("Cancel"),
	/**
	 * The bitrate constants are display text only; no numeric rate is stored.
	 */
	bitrateMed("128 kbps"), bitrateHigh("320 kbps"),
	prefferedBitrate("Preferred Bitrate"), selectDownloadQuality("Select Song Bitrate"),
	show("Show"), hide("Hide"), loading("Loading..."), totalResults("Total Results"),
	free("Free"), notAvailable ("Unavailable"), autoDownloadNever("Never"),
	autoDownloadWiFi("WiFi only"), autoDownloadAlways("Always"), autoDownloadDialogTitle("Auto Download on Purchase"),
	understood("Don't remind me again"), 
	autoDownloadChangedMessage("You can configure the application to automatically download songs after"
			+ " a purchase, from \"Accounts and Settings\"."),
			changeDownloadLocation ("Download Location"), internalMemory("Internal Memory"), sdCard ("SD Card"), query("query"),
			// FRAGMENT/ACTIVITY NAMES
			album_Page_Activity("Album_Page_Activity"), recommendationPageActivity("RecommendationPageActivity"), productPageActivity("ProductPageActivity"),
			homePage("HomePage"), searchTabHostActivity("SearchTabHostActivity"), artist_Page_Activity("Artist_Page_Activity"),
			// error codes from Purchase - Service
			NO_BALANCE_IN_WALLET("NO_BALANCE_IN_WALLET"), INSUFFICIENT_BALANCE("INSUFFICIENT_BALANCE_IN_WALLET"), NEED_ADDRESS("NEED_ADDRESS"),
			ITEM_ALREADY_BOUGHT("ITEM_ALREADY_BOUGHT"), DOWNLOAD_QUOTA_EXCEEDED("DOWNLOAD_QUOTA_EXCEEDED"),
			// sliding menu labels
			sliding_menu_header_not_logged_in("Navigate"), sliding_menu_header_logged_in("Navigate"), topUpWallet("Top up Wallet"),
			paymentAddressTitle("Billing Address"), paymentWebViewTitle("Payment"),
			
			//---------- Social Sign-in Strings
			flyteLogin	("Flyte Login"),
			loginWithGoogle	("Google Login"),
			signUpTitle("Create Account");

	GlobalStrings(String aVal) {
		this.val = aVal;
	}

	public String getStringVal() {
		return val;
	}

	/**
	 * Set once by the constructor and final, so each constant's text stays fixed for the life of
	 * the app.
	 */
	private final String val;

}
