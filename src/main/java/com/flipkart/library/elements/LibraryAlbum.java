/*
 * Mutable holder for an album. Only the name is set at construction; the id, the artist and the
 * thumbnail bytes are filled in later through setters.
 */
package com.flipkart.library.elements;

/**
 * A row of the old library's album table, with its thumbnail.
 */
public class LibraryAlbum {
    private int id;
    private String name;
    private String artist;
    /**
     * The raw image bytes, stored as given; getArt returns the same array.
     */
    private byte[] art;

    public LibraryAlbum(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public byte[] getArt() {
        return art;
    }

    public void setArt(byte[] art) {
        this.art = art;
    }
}
