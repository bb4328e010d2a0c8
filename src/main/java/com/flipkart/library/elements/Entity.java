package com.flipkart.library.elements;

/**
 * A row of the old library's entity table: a typed value (artist, genre, composer) with a count.
 */
public class Entity {
    private int id;
    private int count;
    private String type;
    private String value;

    public Entity(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
