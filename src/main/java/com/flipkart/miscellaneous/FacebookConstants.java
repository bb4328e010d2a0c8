/*
 * Holds the Facebook app id and the email permission asked for at login.
 */
package com.flipkart.miscellaneous;

/**
 * Facebook application settings.
 */
public class FacebookConstants {
	public static String AppId = "YOUR_FACEBOOK_APP_ID";
	public static String LoginPermissionEmail = "email";
}
