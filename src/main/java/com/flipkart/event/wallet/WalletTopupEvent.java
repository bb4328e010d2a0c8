/*
 * Carries no arguments; only handlers registered for this exact class receive it.
 */
package com.flipkart.event.wallet;

import com.flipkart.event.Event;

public class WalletTopupEvent extends Event{

}
