package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * A cached answer (LitePal), one row per URL or fixed key: the data, when it was stored, the
 * server's Last-Modified, and whether "clear cache" removes it ("true").
 */
public class CacheBean extends DataSupport {
    private String url;
    private String data;
    private long time;
    private String lastModified;
    private String clear;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setClear(String clear) {
        this.clear = clear;
    }
}
