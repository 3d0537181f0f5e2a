package com.nornenix.ebook.app.bean;

/**
 * A rank list of the "more ranks" page: its id (in the URL) and its name.
 */
public class Rank {
    private String id;
    private String name;

    public Rank(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
