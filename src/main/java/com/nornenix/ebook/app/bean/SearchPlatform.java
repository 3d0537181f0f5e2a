package com.nornenix.ebook.app.bean;

/**
 * A search source (Gson): its name and switch, and for scraped sources the API host and the
 * regular expressions for name, author, cover, type and intro (group 1 of each). Sources sort by
 * their sort number.
 */
public class SearchPlatform implements Comparable<SearchPlatform> {
    private String sename;
    private String pid;
    private int sort;
    private boolean isopen;
    private String apihost;
    private String bn;
    private String ba;
    private String bc;
    private String bt;
    private String bi;
    private String replaceReg;
    private String coverhost;

    public SearchPlatform() {
    }

    public SearchPlatform(String sename, String pid, int sort, boolean isopen) {
        this.sename = sename;
        this.pid = pid;
        this.sort = sort;
        this.isopen = isopen;
    }

    @Override
    public int compareTo(SearchPlatform other) {
        return Integer.compare(sort, other.sort);
    }

    public String getSename() {
        return sename;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public boolean isopen() {
        return isopen;
    }

    public String getApihost() {
        return apihost;
    }

    public String getBn() {
        return bn;
    }

    public String getBa() {
        return ba;
    }

    public String getBc() {
        return bc;
    }

    public String getBt() {
        return bt;
    }

    public String getBi() {
        return bi;
    }

    public String getReplaceReg() {
        return replaceReg;
    }

    public String getCoverhost() {
        return coverhost;
    }
}
