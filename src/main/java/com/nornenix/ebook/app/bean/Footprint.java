/*
 * Keeps a viewed book as one LitePal row of six text columns, each with a getter and setter and no
 * other logic, so whether novelId stays unique depends on the code that saves rows.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * A book the user has looked at (LitePal), keyed by novelId.
 */
public class Footprint extends DataSupport {
    /**
     * novelId is the key the class comment names; LitePal also gives each row its own id, separate
     * from this one.
     */
    private String novelId;
    private String name;
    private String author;
    private String category;
    private String content;
    private String icon;

    public String getNovelId() {
        return novelId;
    }

    public void setNovelId(String novelId) {
        this.novelId = novelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
