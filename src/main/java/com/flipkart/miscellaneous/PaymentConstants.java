package com.flipkart.miscellaneous;

/**
 * The URL the payment page returns to, and the status it carries.
 */
public class PaymentConstants {
	public static String KValueUrlPaymentResponse = "http://localhost/mapi/payment/response";
	public static String KKeyParamStatus = "status";
	public static String KValueParamStatusSuccess = "success";
	public static String KValueParamStatusFailure = "failure";
}
