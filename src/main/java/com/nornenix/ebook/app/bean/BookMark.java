package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * A bookmark (LitePal): a page of a chapter, with the chapter name, a piece of its text, and the
 * time it was saved (milliseconds, as text).
 */
public class BookMark extends DataSupport {
    private String novelId;
    private String chapterId;
    private String readPage;
    private String name;
    private String content;
    private String saveTime;

    public String getNovelId() {
        return novelId;
    }

    public void setNovelId(String novelId) {
        this.novelId = novelId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getReadPage() {
        return readPage;
    }

    public void setReadPage(String readPage) {
        this.readPage = readPage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }
}
