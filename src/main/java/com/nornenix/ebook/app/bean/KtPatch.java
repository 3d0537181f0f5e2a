package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * A hot patch offered by the server (Gson) and kept (LitePal): its version, the app version it
 * patches, how it is published, and the file with its MD5.
 */
public class KtPatch extends DataSupport {
    private int pver;
    private String pbasever;
    private String publishtype;
    private String purl;
    private String pmd5;

    public int getPver() {
        return pver;
    }

    public String getPbasever() {
        return pbasever;
    }

    public String getPublishtype() {
        return publishtype;
    }

    public String getPurl() {
        return purl;
    }

    public String getPmd5() {
        return pmd5;
    }
}
