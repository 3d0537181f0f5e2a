/*
 * Serves both as a Gson target for a server book list and as a LitePal row, since it extends
 * DataSupport. The annotated fields take the server's capitalised keys, and the unannotated type
 * is set by the app before saving. compareTo reverses the string order of updateTime, so sorting a
 * list puts the greatest time text first.
 */
package com.nornenix.ebook.app.bean;

import com.google.gson.annotations.SerializedName;
import org.litepal.crud.DataSupport;
import java.io.Serializable;

/**
 * A book list (shudan): from the server through Gson, and stored (LitePal) as the user's
 * released or collected lists, told apart by type ("my_release", "my_collect"). Lists sort by
 * their update time, newest first.
 */
public class BookElement extends DataSupport implements Serializable, Comparable<BookElement> {
    @SerializedName("ListId")
    private String listId;
    @SerializedName("Title")
    private String title;
    @SerializedName("Description")
    private String description;
    @SerializedName("Cover")
    private String cover;
    /**
     * The "ImgUrl" key lands in commendImage, which has a getter but no setter here.
     */
    @SerializedName("ImgUrl")
    private String commendImage;
    @SerializedName("UserName")
    private String userName;
    /**
     * Primitive boolean and int: a missing "ForMan" gives false and a missing "BookCount" gives 0.
     */
    @SerializedName("ForMan")
    private boolean forMan;
    @SerializedName("BookCount")
    private int bookCount;
    @SerializedName("AddTime")
    private String addTime;
    @SerializedName("UpdateTime")
    private String updateTime;
    private String type;

    @Override
    public int compareTo(BookElement other) {
        // Example: this.updateTime "A" and other "B": "B".compareTo("A") is positive, so this
        // sorts after other. String.valueOf turns a null time into the text "null" rather than
        // throwing, and that text then sorts like any other.
        return String.valueOf(other.updateTime).compareTo(String.valueOf(updateTime));
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCommendImage() {
        return commendImage;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setForMan(boolean forMan) {
        this.forMan = forMan;
    }

    public int getBookCount() {
        return bookCount;
    }

    public void setBookCount(int bookCount) {
        this.bookCount = bookCount;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setType(String type) {
        this.type = type;
    }
}
