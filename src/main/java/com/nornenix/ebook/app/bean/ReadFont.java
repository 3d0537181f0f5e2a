/*
 * Keeps one font as a LitePal row, with fields for the server entry, the local file and the
 * download progress. compareTo orders fonts by the number written in sort, through number, which
 * turns any text it cannot parse into Integer.MAX_VALUE so such fonts sort last.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * A reading font (LitePal): the server's entry, where its file is, and its download state.
 * "More" fonts are listed apart. Fonts sort by their sort number.
 */
public class ReadFont extends DataSupport implements Comparable<ReadFont> {
    private String fid;
    private String fontname;
    private String url;
    private String img;
    private String size;
    private String sort;
    private String localPath;
    private int max;
    private int progress;
    private boolean isFinish;
    private boolean more;
    private transient boolean startDownload;

    @Override
    public int compareTo(ReadFont other) {
        // Example: sort "3" against "10" compares 3 with 10, so "3" comes first, where text order
        // would put "10" first. Integer.compare does not overflow even when one side is MAX_VALUE.
        return Integer.compare(number(sort), number(other.sort));
    }

    /**
     * trim lets " 7 " read as 7. A null sort throws and "abc" fails to parse, both caught as
     * Exception, so two such fonts compare equal at MAX_VALUE.
     */
    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFontname() {
        return fontname;
    }

    public void setFontname(String fontname) {
        this.fontname = fontname;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public void setFinish(boolean isFinish) {
        this.isFinish = isFinish;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public boolean isStartDownload() {
        return startDownload;
    }

    public void setStartDownload(boolean startDownload) {
        this.startDownload = startDownload;
    }
}
