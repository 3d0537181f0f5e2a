/*
 * Stores one shelf entry as a LitePal row and, being Serializable, lets it be passed whole. The
 * position in the book is the pair readChapterId and readPage, the newest chapter is the pair
 * lastCapterId and lastCapterName, and download progress is the pair progress and max. Each method
 * only reads or writes one field, so this class keeps none of the relations between them.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;
import java.io.Serializable;

/**
 * A book on the shelf (LitePal), keyed by collectId: the book, where the reader is in it, its
 * newest chapter, and its download state. fileType 1 is an imported text file, whose icon holds
 * its path.
 */
public class CollectBook extends DataSupport implements Serializable {
    private String collectId;
    private String name;
    /**
     * Its meaning turns on fileType, so changing one without the other changes how the entry is
     * read.
     */
    private String icon;
    private String author;
    private String desc;
    private String bookType;
    private String firstChapterId;
    /**
     * LitePal names columns after fields, so renaming lastCapterId or lastCapterName would map
     * them to a different column, and stored values would no longer load into them.
     */
    private String lastCapterId;
    private String lastCapterName;
    private String lastUpdateTime;
    private String readChapterId;
    private String readChapterName;
    /**
     * A page number within readChapterId; as a primitive int it is 0 until set.
     */
    private int readPage;
    /**
     * saveTime and stickTime are kept as text, not numbers.
     */
    private String saveTime;
    private String stickTime;
    private boolean isNew;
    private String loginName;
    private int fileType;
    /**
     * state, max and progress are primitive ints, 0 until set. progress is read against max, for
     * example 30 of 120 is a quarter done, and a ratio is defined only when max is above 0.
     */
    private int state;
    private int max;
    private int progress;

    public String getCollectId() {
        return collectId;
    }

    public void setCollectId(String collectId) {
        this.collectId = collectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public String getFirstChapterId() {
        return firstChapterId;
    }

    public void setFirstChapterId(String firstChapterId) {
        this.firstChapterId = firstChapterId;
    }

    public String getLastCapterId() {
        return lastCapterId;
    }

    public void setLastCapterId(String lastCapterId) {
        this.lastCapterId = lastCapterId;
    }

    public String getLastCapterName() {
        return lastCapterName;
    }

    public void setLastCapterName(String lastCapterName) {
        this.lastCapterName = lastCapterName;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getReadChapterId() {
        return readChapterId;
    }

    public void setReadChapterId(String readChapterId) {
        this.readChapterId = readChapterId;
    }

    public String getReadChapterName() {
        return readChapterName;
    }

    public void setReadChapterName(String readChapterName) {
        this.readChapterName = readChapterName;
    }

    public int getReadPage() {
        return readPage;
    }

    public void setReadPage(int readPage) {
        this.readPage = readPage;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }

    public String getStickTime() {
        return stickTime;
    }

    public void setStickTime(String stickTime) {
        this.stickTime = stickTime;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
