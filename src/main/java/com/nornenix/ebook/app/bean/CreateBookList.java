/*
 * Keeps one draft book list as a LitePal row. The chosen books sit in books as a single text
 * value, and their number is in bookCount as its own column; nothing here derives one from the
 * other, so callers set both.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * A book list the user is writing (LitePal); books holds the chosen books as text.
 */
public class CreateBookList extends DataSupport {
    private String bookListId;
    private String title;
    private String intro;
    private String books;
    private String cover;
    /**
     * Primitive int, 0 until set.
     */
    private int bookCount;
    /**
     * saveTime has only a setter in this class.
     */
    private String saveTime;

    public String getBookListId() {
        return bookListId;
    }

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public String getBooks() {
        return books;
    }

    public String getCover() {
        return cover;
    }

    public int getBookCount() {
        return bookCount;
    }

    public void setBookListId(String bookListId) {
        this.bookListId = bookListId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setBooks(String books) {
        this.books = books;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setBookCount(int bookCount) {
        this.bookCount = bookCount;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }
}
