package com.flipkart.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {
	
	/**
	 * Appends the specified query param name and value to the given url.
	 */
	public static String appendParam(String url, String paramName, String paramValue) throws UnsupportedEncodingException {
		// Name and value are UTF-8 form-encoded but url is not. For example,
		// appendParam("a?x=1","q","b c") gives "a?x=1&q=b+c".
		paramName = URLEncoder.encode(paramName, "UTF-8");
		paramValue = URLEncoder.encode(paramValue, "UTF-8");
		if(url.indexOf('?')!=-1) {
			return String.format("%s&%s=%s", url, paramName, paramValue);
		}
		return String.format("%s?%s=%s", url, paramName, paramValue);
	}
}
