/*
 * Maps each key in the nested Types enum to a fixed English text through the single static lookup
 * getMessageFor, so callers pass a constant instead of building strings inline. The class only
 * holds static members and cannot be instantiated. Several keys share one text through switch
 * fall-through, and a number of texts carry %s placeholders or are fragments that the caller must
 * finish. A key with no case of its own falls to the default branch and gets the generic error
 * text. Adding a key therefore needs a matching case in getMessageFor, or it silently shows the
 * generic text.
 */
package com.flipkart.miscellaneous;

public class Messages {
	/**
	 * Keys for every user-facing text. Order and grouping here carry no meaning for the lookup;
	 * only the case labels in getMessageFor decide which text a key yields.
	 */
	public enum Types {
		STATUS_CODE_400,
		NULL_RESPONSE,
		UNKNOWN,
		NO_CONN,
		NO_CONN_LISTEN_SONGS,
		CONN_LOST,
		INIT_SEARCH,
		SEARCH_NO_RES,
		NO_RESULT_ART,
		NO_RESULT_TRACK,
		NO_RESULT_ALB,
		ADD_SONGS_FROM_LIBRARY,
		CONF_ORDER,
		/**
		 * ALBUM_PURCHASE_SUCCESS has no case in getMessageFor, so it resolves through the default
		 * branch to the same generic text as UNKNOWN; the ALBUM_PURCHASE_SUCCESS_MSG variants
		 * below are the keys that carry the %s album text.
		 */
		ALBUM_PURCHASE_SUCCESS,
		ONE,
		TRACK_PURCHASE_SUCCESS_MSG,
		TRACK_PURCHASE_SUCCESS_AND_DOWNLOAD_MSG,
		ALBUM_PURCHASE_SUCCESS_MSG,
		ALBUM_PURCHASE_SUCCESS_AND_DOWNLOAD_MSG,
		DOWNLOAD_STARTED,
		DOWNLOAD_ERROR,
		DL_LATER_INFO,
		NO_USER_ADDRESS,
		INSUF_BAL,
		ITEM_ALREADY_BOUGHT,
		DL_LIMIT,
		TRACK_CORRUPT,
		LOADING,
		LOGGING_IN,
		LOGIN_FAILED,
		LOGIN_FAILED_ERR_UNKNOWN,
		LOGIN_FAILED_ERR_UNABLE_TO_AUTHENTICATE,
		LOGIN_CANCELLED,
		NO_BUYS,
		FETCHING_PREVIEW,
		CANCEL_ACTIVE_DOWNLOADS,
		FETCHING_USER_INFO,
		ERROR_FETCHING_USERINFO,
		CONNECTING_TO_FACEBOOK,
		FACEBOOK_TIMELINE_CONNECT_AVLBL_MSG,
		FACEBOOK_TIMELINE_CONNECT_AVLBL_TITLE,
		FACEBOOK_CONNECT_EXPIRED,
		SONG_NOT_FOUND,
		SONG_ENQUEUE_ERROR,
		TRACK_NOT_AVAILABLE,
		TRACK_NOT_AVAILABLE_TITLE,
		SONG_ALREADY_IN_QUEUE,
		EMPTY_LIBRARY,
		PLAY_ERROR,
		QUEUED_SONGS,
		PLAYING_SONGS,
		PLAYING_ALL_SONGS,
		SONGS_ONLINE_AVAILABLE,
		SONG_ALREADY_IN_DOWNLOAD_QUEUE,
		SONGS_NO_OFFLINE_SONGS_FOUND,
		SONGS_ADDED_IN_DOWNLOADING_QUEUE,
		ALBUM_ADDED_IN_DOWNLOADING_QUEUE,
		SONGS_REMOVED_FROM_DOWNLOADING_QUEUE,
		DOWNLOAD_ALL_PURCHASED_SONGS,
		STOP_ALL_DOWNLOADS,
		SAMPLE_PLAY_ERROR,
		INSERT_SDCARD,
		CANT_DELETE_NON_FLYTE_SONGS,
		ERROR_WHILE_DELETING_SONG,
		RETRYING_DOWNLOAD,
		DOWNLOADING_SONG_ALREADY,
		IMPORT_SONGS_FROM_SDCARD_DLG_TITLE,
		IMPORT_SONGS_FROM_SDCARD_DLG_MSG,
		IMPORT_SONGS_FROM_SDCARD_DLG_BUTTON_POSITIVE,
		IMPORT_SONGS_FROM_SDCARD_DLG_BUTTON_NEGATIVE,
		
		/**
		 * Signup and login keys come in pairs so each screen can ask for its own key, while
		 * getMessageFor returns one shared text for each pair.
		 */
		SIGNUP_MSG_EMAILID_REQUIRED,
		LOGIN_MSG_EMAILID_REQUIRED,
		SIGNUP_MSG_PASSWD_REQUIRED,
		LOGIN_MSG_PASSWD_REQUIRED,
		SIGNUP_CREATING_ACCOUNT,
		SIGNUP_ACCOUNT_CREATED,
		SIGNUP_ERROR_NULL_RESPONSE,
		SIGNUP_ERROR_GENERAL,

		/**
		 * Validation texts for the wallet recharge amount and payment method, each key giving a
		 * distinct hint.
		 */
		PAYMENT_METHOD_SELECTION_ERROR_AMOUNT_EMPTY,
		PAYMENT_METHOD_SELECTION_ERROR_AMOUNT_INVALID,
		PAYMENT_METHOD_SELECTION_ERROR_METHOD_EMPTY,
		PAYMENT_METHOD_SELECTION_ERROR_METHOD_INVALID,

		/**
		 * Per-field texts for the billing address form; each field has an empty check, and pincode
		 * also has an invalid check.
		 */
		PAYMENT_BILLING_ADDRESS_ERROR_NAME_EMPTY,
		PAYMENT_BILLING_ADDRESS_ERROR_ADDRESS_EMPTY,
		PAYMENT_BILLING_ADDRESS_ERROR_CITY_EMPTY,
		PAYMENT_BILLING_ADDRESS_ERROR_STATE_INVALID,
		PAYMENT_BILLING_ADDRESS_ERROR_PINCODE_EMPTY,
		PAYMENT_BILLING_ADDRESS_ERROR_PINCODE_INVALID,
		PAYMENT_BILLING_ADDRESS_ERROR_PHONENUMBER_EMPTY, 
		
		GOOGLE_LOGIN_AUTHENTICATING_WITH_GOOGLE_SERVER,
		GOOGLE_LOGIN_TITLE_SELECT_ACCOUNT,
		GOOGLE_LOGIN_MSG_CHOOSE_OTHER_ACCOUNT,
		
		/**
		 * The cancelled and general variants for method selection, address input and payment each
		 * collapse to one cancelled text and one general error text in getMessageFor.
		 */
		WALLET_CHARGER_ERROR_PAYMENT_METHOD_SELECTION_CANCELLED,
		WALLET_CHARGER_ERROR_PAYMENT_METHOD_SELECTION_GENERAL,

		WALLET_CHARGER_ERROR_BILLING_ADDRESS_INPUT_CANCELLED,
		WALLET_CHARGER_ERROR_BILLING_ADDRESS_INPUT_GENERAL,

		WALLET_CHARGER_ERROR_PAYMENT_CANCELLED,
		WALLET_CHARGER_ERROR_PAYMENT_GENERAL,
		WALLET_CHARGER_MSG_TRANSACTION_SUCCESS,

		WALLET_CHARGER_ERROR_TRANSACTION_FAILURE,
		WALLET_CHARGER_MSG_REQUESTING_PAYMENT_OPTIONS,
		WALLET_CHARGER_MSG_REQUESTING_PAY,
		WALLET_CHARGER_ERROR_GENERAL,
		WALLET_CHARGER_ERROR_WHILE_LOGIN,
		WALLET_CHARGER_DLG_MSG_NEED_BILLING_ADDRESS,
		WALLET_CHARGER_DLG_BTN_MSG_CONTINUE,

		ACCOUNT_PAGE_DLG_MSG_UPDATE_TO_320KBPS_BITRATE_WARNING,
		ACCOUNT_PAGE_DLG_BTN_POS_UPDATE_TO_320KBPS,
		ACCOUNT_PAGE_DLG_BTN_NEG_CANCEL,
		ALERT_TITLE,

		/**
		 * Purchase-flow keys: progress messages, confirmation dialog texts and buttons, and error
		 * texts, some of which share text with wallet keys.
		 */
		ALBUM_SONG_PURCHASER_MSG_ALBUM_BOUGHT_SUCCESSFULY,
		ALBUM_SONG_PURCHASER_MSG_TRACK_BOUGHT_SUCCESSFULY,
		ALBUM_SONG_PURCHASER_MSG_WALLET_PAYMENT_OPTIONS_REQUESTED,
		ALBUM_SONG_PURCHASER_MSG_PURCHASING_ALBUM,
		ALBUM_SONG_PURCHASER_MSG_PURCHASING_TRACK,

		ALBUM_SONG_PURCHASER_DLG_MSG_CONFIRM_ALBUM_PURCHASE,
		ALBUM_SONG_PURCHASER_DLG_MSG_CONFIRM_TRACK_PURCHASE,
		ALBUM_SONG_PURCHASER_DLG_BTN_CONFIRM_PURCHASE_POSITIVE,
		ALBUM_SONG_PURCHASER_DLG_BTN_CONFIRM_PURCHASE_NEGATIVE,
		ALBUM_SONG_PURCHASER_DLG_MSG_LOGIN_TO_BUY_MUSIC,
		ALBUM_SONG_PURCHASER_DLG_BTN_MSG_LOGIN_AND_BUY,
		ALBUM_SONG_PURCHASER_DLG_MSG_NEED_ADDRESS,
		ALBUM_SONG_PURCHASER_DLG_BTN_MSG_CONTINUE,
		ALBUM_SONG_PURCHASER_DLG_MSG_ITEM_TITLE_WALLET_BALANCE_INSUFFICIENT,
		ALBUM_SONG_PURCHASER_DLG_BTN_TOPUP_WALLET,
		ALBUM_SONG_PURCHASER_ERROR_GENERAL,
		ALBUM_SONG_PURCHASER_ERROR_ALBUM_ALREADY_BOUGHT,
		ALBUM_SONG_PURCHASER_ERROR_TRACK_ALREADY_BOUGHT,
		ALBUM_SONG_PURCHASER_ERROR_ORDER_ID_EMPTY,
		ALBUM_SONG_PURCHASER_ERROR_WALLET_RECHARGE_FAILURE,
		ALBUM_SONG_PURCHASER_ERROR_INPUT_ADDRESS_CORRUPT,

		PURCHASING_FREE_ITEM,
		LIBRARY_SONG_DELETE_DLG_POSITIVE_BUTTON,
		LIBRARY_SONG_DELETE_DLG_NEGATIVE_BUTTON,
		LIBRARY_SONG_DELETE_DLG_TITLE,
		LIBRARY_SONG_DELETE_DLG_MESSAGE
	}

	// prevent instantiation of this class
	private Messages() {

	}

	// FIXME: internationalize error messages
	public static String getMessageFor(Types type) {
		// A null type makes this switch throw NullPointerException before any case is checked, so
		// callers must always pass a constant; there is no null fallback to the generic text.
		switch(type) {
		case STATUS_CODE_400:
			return "Could not find server!";
		case NULL_RESPONSE:
			return "No response from server!";
		case UNKNOWN:
			return "Sorry, something went wrong. We will have it fixed soon";
		case NO_CONN:
			return "Device has no internet connection";
		case NO_CONN_LISTEN_SONGS:
			return "No internet connection.  You could however continue to listen to downloaded songs.";
		case CONN_LOST:
			return "You seem to have lost your internet connection!";
		case INIT_SEARCH:
			return "Please search for Albums, Artists or Songs.";
		case SEARCH_NO_RES:
			return "Sorry, your search returned no results. Try using different keywords.";
		case NO_RESULT_ART:
			return "No Artists matched for this keyword.";
		case NO_RESULT_TRACK:
			return "No Songs matched for this keyword.";
		case NO_RESULT_ALB:
			return "No Albums matched for this keyword.";
		case ADD_SONGS_FROM_LIBRARY:
			return "Please add music from your library.";
		// The text starts with a space and has no subject, so it only reads correctly as a suffix:
		// a caller writing "Rs. 10" + this gets "Rs. 10 will be deducted from your wallet. Please
		// confirm."
		case CONF_ORDER:
			return " will be deducted from your wallet. Please confirm.";
		case ONE:
			return "1"; //yes it is not messages
		// The four purchase-success texts below are format strings with one %s for the item title,
		// meant for String.format; for example a title of Abc gives "\"Abc\" has been added to
		// your library." with the quotes kept.
		case TRACK_PURCHASE_SUCCESS_MSG:
			return "\"%s\" has been added to your library.";
		case TRACK_PURCHASE_SUCCESS_AND_DOWNLOAD_MSG:
			return "\"%s\" has been added to your library and enqueued for download";
		case ALBUM_PURCHASE_SUCCESS_MSG:
			return "\"%s\" has been added to your library.";
		case ALBUM_PURCHASE_SUCCESS_AND_DOWNLOAD_MSG:
			return "\"%s\" has been added to your library and enqueued for download";

		case DOWNLOAD_STARTED:
			return "Download(s) are initiated.";
		case DOWNLOAD_ERROR:
			// One %s slot for error details; printing this without String.format shows the literal
			// %s to the user.
			return "An error occurred ( details: %s )";
		case DL_LATER_INFO:
			return "You can download tracks anytime from Online Library";
		case NO_USER_ADDRESS:
			// Texts from here that mention a place to log in or update details point users outside
			// the app; the app itself does nothing with them.
			return "User address not available, please login to musicstore.example and update your address and log in again.";
		case INSUF_BAL:
			return "Please fill the wallet with sufficient balance from our main website to purchase this item.";
		case ITEM_ALREADY_BOUGHT:
			return "You already have this item in your library. You can download it from there.";
		case DL_LIMIT:
			return "You have exceeded your download limit. Please check your online library for details of download.";
		case TRACK_CORRUPT:
			return "The track appears to be corrupted. If it is bought from musicstore.example or Flyte Music app, please check the FAQ to proceed.";
		case LOADING:
			return "Loading. Please wait...";
		case LOGGING_IN:
			return "Logging in. Please wait...";
		case LOGIN_FAILED:
			return "Login failed. Please check your username and password";
		case LOGIN_FAILED_ERR_UNKNOWN:
			return "Sorry, an error occured while login. Please try after some time";
		case LOGIN_FAILED_ERR_UNABLE_TO_AUTHENTICATE:
			return "Sorry, an error occured while authentication";
		case LOGIN_CANCELLED:
			return "Login cancelled";
		case NO_BUYS:
			return "Your flyte library is empty! You can search and buy tracks to download them.";
		case FETCHING_PREVIEW:
			return "Fetching preview for this track, please wait...";
		case CANCEL_ACTIVE_DOWNLOADS:
			return "You have active downloads. Do you wish to cancel downloading and Logout?";
		case FETCHING_USER_INFO:
			return "Fetching user info...";
		case ERROR_FETCHING_USERINFO:
			return "Sorry, unable to fetch user info";
		case CONNECTING_TO_FACEBOOK:
			return "Connecting to facebook...";
		case FACEBOOK_TIMELINE_CONNECT_AVLBL_MSG:
			return "You can now include Flyte MP3 activity on your facebook timeline.";
		case FACEBOOK_TIMELINE_CONNECT_AVLBL_TITLE:
			return "Facebook timeline";
		case FACEBOOK_CONNECT_EXPIRED:
			return "Please reconnect to Facebook to continue sharing with your friends";
		case SONG_NOT_FOUND:
			return "Sorry, the song could not be found";
		case SONG_ENQUEUE_ERROR:
			return "Sorry, an error occured while enqueuing the song";
		case TRACK_NOT_AVAILABLE:
			return "Sorry, the song is temporarily unavailable";
		case TRACK_NOT_AVAILABLE_TITLE:
			return "Track Not Available";
		case SONG_ALREADY_IN_QUEUE:
			return "Song already enqueued";
		case EMPTY_LIBRARY:
			return "No song(s) found";
		case PLAY_ERROR:
			return "Sorry, an error occured while playing the song";
		// QUEUED_SONGS and PLAYING_SONGS take the count through %s, so String.format with the
		// number 3 yields "Queued 3 song(s)"; any object works since %s calls toString.
		case QUEUED_SONGS:
			return "Queued %s song(s)";
		case PLAYING_SONGS:
			return "Playing %s song(s)";
		case PLAYING_ALL_SONGS:
			return "Playing all songs";
		// Has no number in the text, so a caller prepends the count itself, for example 4 + " " +
		// this giving "4 song(s) yet to be downloaded".
		case SONGS_ONLINE_AVAILABLE:
			return "song(s) yet to be downloaded";
		case SONG_ALREADY_IN_DOWNLOAD_QUEUE:
			return "Song already in Download Queue";
		case SONGS_NO_OFFLINE_SONGS_FOUND:
			return "No playable songs found in this album";
		case SONGS_ADDED_IN_DOWNLOADING_QUEUE:
			return "Downloading all song(s)";
		case ALBUM_ADDED_IN_DOWNLOADING_QUEUE:
			return "Downloading Album";
		case SONGS_REMOVED_FROM_DOWNLOADING_QUEUE:
			return "Stopping all download(s)";
		case DOWNLOAD_ALL_PURCHASED_SONGS:
			return "Download all of your purchased music";
		case STOP_ALL_DOWNLOADS:
			return "Stop all downloads";
		case SAMPLE_PLAY_ERROR:
			return "Sorry, an error occured while playing preview";
		case INSERT_SDCARD:
			return "Please insert a sdcard";
		case CANT_DELETE_NON_FLYTE_SONGS:
			return "Sorry, you can delete only flyte songs";
		case ERROR_WHILE_DELETING_SONG:
			return "Sorry, an error occured while deleting the song";
		case RETRYING_DOWNLOAD:
			return "Retrying...";
		case DOWNLOADING_SONG_ALREADY:
			return "Song is being downloaded";
		case IMPORT_SONGS_FROM_SDCARD_DLG_TITLE:
			return "Auto-Scan SD card";
		case IMPORT_SONGS_FROM_SDCARD_DLG_MSG:
			return "Enable auto-scan to add songs from your SD card into the Flyte app?";
		// Button labels for the SD card scan dialog, kept as keys so the dialog reads all of its
		// text from this lookup.
		case IMPORT_SONGS_FROM_SDCARD_DLG_BUTTON_POSITIVE:
			return "Yes";
		case IMPORT_SONGS_FROM_SDCARD_DLG_BUTTON_NEGATIVE:
			return "No";
			
		// Fall-through: the signup and login variants of the email and password checks return the
		// same string, so changing one changes both screens.
		case SIGNUP_MSG_EMAILID_REQUIRED:
		case LOGIN_MSG_EMAILID_REQUIRED:
			return "Please enter a valid email id";
		case SIGNUP_MSG_PASSWD_REQUIRED:
		case LOGIN_MSG_PASSWD_REQUIRED:
			return "Please enter your password";
		case SIGNUP_CREATING_ACCOUNT:
			return "Creating your account...";
		case SIGNUP_ACCOUNT_CREATED:
			return "Your account has been created successfully";
		// Both a null server response and a general signup failure show the same two-paragraph
		// text; the blank line comes from the embedded "\n\n".
		case SIGNUP_ERROR_NULL_RESPONSE:
		case SIGNUP_ERROR_GENERAL:
			return "Sorry, an error occured while signing up. Please try after some time."
			+"\n\n" + "You could also signup from musicstore.example";
		case PAYMENT_METHOD_SELECTION_ERROR_AMOUNT_EMPTY:
			return "Please enter an amount to recharge your wallet";
		case PAYMENT_METHOD_SELECTION_ERROR_AMOUNT_INVALID:
			return "Please enter a valid amount to recharge";
		case PAYMENT_METHOD_SELECTION_ERROR_METHOD_EMPTY:
			return "Please choose from one of the payment methods";
		case PAYMENT_METHOD_SELECTION_ERROR_METHOD_INVALID:
			return "Please choose from one of the valid payment methods";

		case PAYMENT_BILLING_ADDRESS_ERROR_NAME_EMPTY:
			return "Enter a name";
		case PAYMENT_BILLING_ADDRESS_ERROR_ADDRESS_EMPTY:
			return "Enter an address";
		case PAYMENT_BILLING_ADDRESS_ERROR_CITY_EMPTY:
			return "Enter a city";
		case PAYMENT_BILLING_ADDRESS_ERROR_STATE_INVALID:
			return "Choose a state";
		case PAYMENT_BILLING_ADDRESS_ERROR_PINCODE_EMPTY:
			return "Enter a pincode";
		case PAYMENT_BILLING_ADDRESS_ERROR_PINCODE_INVALID:
			return "Enter a valid pincode";
		case PAYMENT_BILLING_ADDRESS_ERROR_PHONENUMBER_EMPTY:
			return "Enter a phone number";
		case GOOGLE_LOGIN_AUTHENTICATING_WITH_GOOGLE_SERVER:
			return "Authenticating with google. Please wait...";
			
		case GOOGLE_LOGIN_TITLE_SELECT_ACCOUNT:
			return "Select an account to login";
		case GOOGLE_LOGIN_MSG_CHOOSE_OTHER_ACCOUNT:
			return "Choose another account";
			
		// Three cancellation points in the wallet flow (method selection, address input, payment)
		// all report the same plain cancelled text, so a caller cannot tell them apart from the
		// text alone.
		case WALLET_CHARGER_ERROR_PAYMENT_METHOD_SELECTION_CANCELLED:
		case WALLET_CHARGER_ERROR_BILLING_ADDRESS_INPUT_CANCELLED:
		case WALLET_CHARGER_ERROR_PAYMENT_CANCELLED:
			return "Payment has been cancelled";
		// Six wallet error keys, including login and transaction failure, share this one retry
		// text with a second paragraph after "\n\n".
		case WALLET_CHARGER_ERROR_PAYMENT_METHOD_SELECTION_GENERAL:
		case WALLET_CHARGER_ERROR_BILLING_ADDRESS_INPUT_GENERAL:
		case WALLET_CHARGER_ERROR_PAYMENT_GENERAL:
		case WALLET_CHARGER_ERROR_TRANSACTION_FAILURE:
		case WALLET_CHARGER_ERROR_GENERAL:
		case WALLET_CHARGER_ERROR_WHILE_LOGIN:			
			return "Sorry, an error occured. Please try after some time."
			+"\n\n" + "You could also top-up your wallet from musicstore.example";
		case WALLET_CHARGER_MSG_TRANSACTION_SUCCESS:
			return "Payment successful. Your wallet has been recharged";
		// Both wallet request steps show the same progress text; the purchase flow's
		// WALLET_PAYMENT_OPTIONS_REQUESTED returns an identical string from its own case further
		// down.
		case WALLET_CHARGER_MSG_REQUESTING_PAYMENT_OPTIONS:
		case WALLET_CHARGER_MSG_REQUESTING_PAY:
			return "Connecting to the payment gateway...";

		// The wallet and purchase flows ask for a missing billing address with one shared dialog
		// text; its paragraphs are split by "\n\n" pairs.
		case WALLET_CHARGER_DLG_MSG_NEED_BILLING_ADDRESS:
		case ALBUM_SONG_PURCHASER_DLG_MSG_NEED_ADDRESS:
			return "We do not have a billing address for your account in our records.\n\nPlease provide one so that you can complete your purchase.\n\nWould you like to provide one?";

		// One Continue label is shared by the wallet and purchase address dialogs.
		case WALLET_CHARGER_DLG_BTN_MSG_CONTINUE:
		case ALBUM_SONG_PURCHASER_DLG_BTN_MSG_CONTINUE:
			return "Continue";
			
		// Warning and button labels for switching the download bitrate; "Cancel" here is a
		// separate key from the other Cancel labels, though the text is the same.
		case ACCOUNT_PAGE_DLG_MSG_UPDATE_TO_320KBPS_BITRATE_WARNING:
			return "320kbps files are much larger and take much longer to download.";
		case ACCOUNT_PAGE_DLG_BTN_POS_UPDATE_TO_320KBPS:
			return "Change";
		case ACCOUNT_PAGE_DLG_BTN_NEG_CANCEL:
			return "Cancel";
			
		case ALERT_TITLE:
			return "Warning";
			
		case ALBUM_SONG_PURCHASER_MSG_ALBUM_BOUGHT_SUCCESSFULY:
			return "Album has been bought successfuly";
		case ALBUM_SONG_PURCHASER_MSG_TRACK_BOUGHT_SUCCESSFULY:
			return "Track has been bought successfuly";
		// Returns the same text as WALLET_CHARGER_MSG_REQUESTING_PAYMENT_OPTIONS but through its
		// own case, so editing one does not change the other.
		case ALBUM_SONG_PURCHASER_MSG_WALLET_PAYMENT_OPTIONS_REQUESTED:
			return "Connecting to the payment gateway...";
		case ALBUM_SONG_PURCHASER_MSG_PURCHASING_ALBUM:
			return "Purchasing the album. Please wait...";
		case ALBUM_SONG_PURCHASER_MSG_PURCHASING_TRACK:
			return "Purchasing the track. Please wait...";
			
		case ALBUM_SONG_PURCHASER_DLG_MSG_CONFIRM_ALBUM_PURCHASE:
			return "Do you want to buy this album?";
		case ALBUM_SONG_PURCHASER_DLG_MSG_CONFIRM_TRACK_PURCHASE:
			return "Do you want to buy this song?";
		case ALBUM_SONG_PURCHASER_DLG_BTN_CONFIRM_PURCHASE_POSITIVE:
			return "Confirm";
		case ALBUM_SONG_PURCHASER_DLG_BTN_CONFIRM_PURCHASE_NEGATIVE:
			return "Cancel";
		case ALBUM_SONG_PURCHASER_DLG_MSG_LOGIN_TO_BUY_MUSIC:
			return "You must be logged in to buy music";
		case ALBUM_SONG_PURCHASER_DLG_BTN_MSG_LOGIN_AND_BUY:
			return "Login and Buy";
		// Two %s slots filled in order: balance first, then the item title. String.format(text,
		// "50", "Abc") gives "Your wallet balance of Rs. 50 is insufficient to buy \"Abc\"."
		// followed by the top-up question after a blank line.
		case ALBUM_SONG_PURCHASER_DLG_MSG_ITEM_TITLE_WALLET_BALANCE_INSUFFICIENT:
			return "Your wallet balance of Rs. %s is insufficient to buy \"%s\".\n\nWould you like to topup your wallet first?";
		case ALBUM_SONG_PURCHASER_DLG_BTN_TOPUP_WALLET:
			return "Top Up Wallet";
		case ALBUM_SONG_PURCHASER_ERROR_ALBUM_ALREADY_BOUGHT:
			return "This album is already present in your online library. You could download it from there";
		case ALBUM_SONG_PURCHASER_ERROR_TRACK_ALREADY_BOUGHT:
			return "This track is already present in your online library. You could download it from there";
		// An empty order id and a general purchase error share this text, so both cases advise
		// retrying or finishing the purchase elsewhere.
		case ALBUM_SONG_PURCHASER_ERROR_ORDER_ID_EMPTY:
		case ALBUM_SONG_PURCHASER_ERROR_GENERAL:
			return "Sorry, an error occurred while purchasing the item. Please try after some time."
			+"\n\n" + "You could also logon to musicstore.example and complete the purchase";
		// Wording matches the wallet general error, but the second paragraph adds "and complete
		// the purchase", so it stays a separate case.
		case ALBUM_SONG_PURCHASER_ERROR_WALLET_RECHARGE_FAILURE:
			return "Sorry, an error occured. Please try after some time."
			+"\n\n" + "You could also top-up your wallet from musicstore.example and complete the purchase";
		case ALBUM_SONG_PURCHASER_ERROR_INPUT_ADDRESS_CORRUPT:
			return "Sorry, an error occurred while saving your address. Please try after some time."
			+"\n\n" + "You could also logon to musicstore.example and complete the purchase";
		
		// The %s takes the item name for a free item being added to the library.
		case PURCHASING_FREE_ITEM:
			return "Adding %s to your library";
		case LIBRARY_SONG_DELETE_DLG_POSITIVE_BUTTON:
			return "Remove";
		case LIBRARY_SONG_DELETE_DLG_NEGATIVE_BUTTON:
			return "Cancel";
		case LIBRARY_SONG_DELETE_DLG_TITLE:
			return "Remove from Device";
		// Format string with one %s for the song title, shown quoted; the dialog's title and
		// buttons come from the three keys just above.
		case LIBRARY_SONG_DELETE_DLG_MESSAGE:
			return "This will remove \"%s\" from your device. You can re-download it at any time from your Flyte Library.";
						
		// Reached by any key without its own case, for example ALBUM_PURCHASE_SUCCESS; it returns
		// the same text as UNKNOWN, so a missing case shows no error and only the generic message.
		default:
			return "Sorry, something went wrong. We will have it fixed soon";
		}
	}
}
