/*
 * Callback for a purchase click that passes the sender, a one-value event enum and untyped data.
 */
package com.flipkart.listeners;

public interface onNewPurchaseClickListener {

    public static enum TEvent { EEventClickPurchase, }

    public void onPurchaseClick(Object aSender, TEvent aEvent, Object aData);
}
