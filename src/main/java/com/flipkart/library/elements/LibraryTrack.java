/*
 * Describes one library track by path and title, plus a free-form map of named properties, with
 * album id, album art bytes and an fsn string alongside. Lookups through get fall back to a shared
 * placeholder, and the static comparator orders tracks by title without regard to case.
 */
package com.flipkart.library.elements;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class LibraryTrack {
    public static final String UNKNOWN = "Unknown";

    private String iFsn;
    private String path;
    private String title;
    private int albumId;
    private byte[] art;
    private Map<String,String> properties;

    public LibraryTrack(String path, String title) {
        this.setPath(path);
        this.setTitle(title);
        properties = new HashMap<String, String>();
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * Returns the placeholder "Unknown" when the key is absent, mapped to null, or mapped to an
     * empty string; otherwise it returns the stored value.
     */
    public String get(String key) {
        return (properties.get(key) == null
                || properties.get(key).equals(""))
                ? UNKNOWN
                : properties.get(key);
    }

    public int getAlbumId() {
        return albumId;
    }

    public byte[] getArt() {
        return art;
    }

    public String getFsn() {
        return iFsn;
    }

    public String getPath() {
        return path;
    }

    /**
     * The map itself is returned, so changes made through it show up in later get calls.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public String getTitle() {
        return title;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public void setArt(byte[] art) {
        this.art = art;
    }

    public void setFsn(String fsn) {
        iFsn = fsn;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static Comparator<LibraryTrack> compareLibraryTrack = new Comparator<LibraryTrack>() {
        @Override
        public int compare(LibraryTrack libraryTrack, LibraryTrack libraryTrack2) {
            // Titles are upper-cased before comparing, so "beta" sorts after "Alpha"; neither
            // title may be null.
            String track1 = libraryTrack.title.toUpperCase();
            String track2 = libraryTrack2.title.toUpperCase();
            //ascending order
            return track1.compareTo(track2);
        }
    };
}
