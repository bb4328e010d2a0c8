/*
 * Hands out a PlayerService to whatever code holds this provider.
 */
package com.flipkart.player.providers;

import com.flipkart.service.PlayerService;

public interface PlayerServiceProvider {

  PlayerService getPlayerService();
}
