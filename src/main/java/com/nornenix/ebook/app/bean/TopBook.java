package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * A book id the server gave for a name and author (LitePal), so the next lookup stays local.
 */
public class TopBook extends DataSupport {
    private String name;
    private String author;
    private String bId;

    public void setName(String name) {
        this.name = name;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getbId() {
        return bId;
    }

    public void setbId(String bId) {
        this.bId = bId;
    }
}
