/*
 * Declares no methods, so it serves only as a type.
 */
package com.flipkart.listeners;

public interface OnApiResponseListener {
}
