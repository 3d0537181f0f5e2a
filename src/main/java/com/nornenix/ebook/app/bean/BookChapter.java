package com.nornenix.ebook.app.bean;

import java.util.Vector;

/**
 * One page of a chapter in the reader: its lines, and the page's place in the chapter (1-based).
 * A first line "LOAD_FAILED" marks a chapter that failed to load.
 */
public class BookChapter {
    private String novelid;
    private String chapterId;
    private String chapterName;
    private String url;
    private Vector<String> values;
    private int allPage;
    private int readPage;

    public String getNovelid() {
        return novelid;
    }

    public void setNovelid(String novelid) {
        this.novelid = novelid;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Vector<String> getValues() {
        return values;
    }

    public void setValues(Vector<String> values) {
        this.values = values;
    }

    public int getAllPage() {
        return allPage;
    }

    public void setAllPage(int allPage) {
        this.allPage = allPage;
    }

    public int getReadPage() {
        return readPage;
    }

    public void setReadPage(int readPage) {
        this.readPage = readPage;
    }
}
