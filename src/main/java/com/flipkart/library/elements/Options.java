/*
 * Shared string keys for track tags and metadata, plus predefined Filter instances that each pair
 * a display label with one of those keys. allOptions lists the five filters in the order artist,
 * composer, genre, album, song.
 */
package com.flipkart.library.elements;

public interface Options {
    // Tags
    final public static String FOUND_IN_FS      = "found";
    final public static String ENTITY           = "entity";
    final public static String ENTITY_TYPE      = "type";
    final public static String ENTITY_COUNT     = "count";
    final public static String PATH             = "path";

    // Meta tags
    final public static String TRACK            = "track";
    final public static String ALBUM            = "album";
    final public static String ART              = "album_art";
    final public static String ARTIST           = "artist";
    final public static String GENRE            = "genre";
    final public static String COMPOSER         = "composer";
    final public static String BITRATE          = "bitrate";
    final public static String FSN              = "fsn";
    final public static String ID               = "id";
    final public static String YEAR             = "year";
    final public static String DURATION         = "duration";

    /**
     * Holds the four characters comma, slash, backslash and pipe; the backslash is doubled only
     * because of Java string escaping.
     */
    final public static String delimiters       = ",/\\|";

    /**
     * Each filter's column is the matching metadata key above; for example, FILTER_GENRE has the
     * label "Genres" and the column "genre".
     */
    final public static Filter FILTER_ARTIST    = new Filter("Artists", ARTIST);
    final public static Filter FILTER_COMPOSER  = new Filter("Composers", COMPOSER);
    final public static Filter FILTER_GENRE     = new Filter("Genres", GENRE);
    final public static Filter FILTER_ALBUM     = new Filter("Albums", ALBUM);
    final public static Filter FILTER_TRACK     = new Filter("Songs", TRACK);

    final public static Filter[] allOptions = {
            FILTER_ARTIST,
            FILTER_COMPOSER,
            FILTER_GENRE,
            FILTER_ALBUM,
            FILTER_TRACK,
    };
}
