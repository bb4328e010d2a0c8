/*
 * Carries no arguments; its class alone selects the handlers that run.
 */
package com.flipkart.event.wallet;

import com.flipkart.event.Event;

public class WalletUpdatedEvent extends Event{

}
