/*
 * Plain data holder: Gson fills id, name and count from capitalised keys, and categoryType is set
 * by code through its setter.
 */
package com.nornenix.ebook.app.bean;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A category or rank (Gson); categoryType tells the rank lists apart (19 male, 20 female).
 */
public class Classify implements Serializable {
    @SerializedName("Id")
    private String id;
    @SerializedName("Name")
    private String name;
    /**
     * Primitive int, so a missing "Count" reads as 0.
     */
    @SerializedName("Count")
    private int count;
    private int categoryType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }
}
