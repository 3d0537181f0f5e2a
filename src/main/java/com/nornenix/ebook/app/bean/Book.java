/*
 * Holds one book's data as plain fields with a getter or setter each; Gson fills the annotated
 * fields from the server's JSON keys, and Serializable lets a whole book be passed by Java
 * serialization. No method does more than read or write one field, so nothing here checks values
 * or links one field to another.
 */
package com.nornenix.ebook.app.bean;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A book as the server describes it (info, lists, search, shelf sync); Gson reads the
 * server's JSON names. The category fields and the colour are set by the app to lay out the
 * book-city lists.
 */
public class Book implements Serializable {
    /**
     * Each annotation names a case-sensitive JSON key such as "Id"; a key spelled otherwise in the
     * reply leaves the field null.
     */
    @SerializedName("Id")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Img")
    private String img;
    @SerializedName("Author")
    private String author;
    @SerializedName("CName")
    private String cName;
    @SerializedName("Desc")
    private String desc;
    @SerializedName("LastChapter")
    private String lastChapter;
    @SerializedName("LastChapterId")
    private String lastChapterId;
    @SerializedName("FirstChapterId")
    private String firstChapterId;
    /**
     * LastTime and UpdateTime are separate keys kept as raw text; nothing here parses them as
     * times.
     */
    @SerializedName("LastTime")
    private String lastTime;
    @SerializedName("UpdateTime")
    private String updateTime;
    /**
     * A primitive float: when the reply has no "Score", the field stays 0, the same as a real zero
     * score.
     */
    @SerializedName("Score")
    private float score;
    private String categoryTitle;
    private int categoryType;
    private int color;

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

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCName() {
        return cName;
    }

    public void setCName(String cName) {
        this.cName = cName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    public String getLastChapterId() {
        return lastChapterId;
    }

    public void setLastChapterId(String lastChapterId) {
        this.lastChapterId = lastChapterId;
    }

    public String getFirstChapterId() {
        return firstChapterId;
    }

    public void setFirstChapterId(String firstChapterId) {
        this.firstChapterId = firstChapterId;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    /**
     * color can be set here, but this class offers no getter for it.
     */
    public void setColor(int color) {
        this.color = color;
    }
}
