package com.flipkart.event.search;

import com.flipkart.event.Event;

/**
 * @see com.flipkart.event.search.InitSearchSongFilterButtonEvent
 */
public class HideSearchSongFilterButtonEvent extends Event
{
}
