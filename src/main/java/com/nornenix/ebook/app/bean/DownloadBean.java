package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * Download records (LitePal): a book whose chapters were cached, listed by the download manager.
 */
public class DownloadBean extends DataSupport {
    private String collectId;

    public String getCollectId() {
        return collectId;
    }

    public void setCollectId(String collectId) {
        this.collectId = collectId;
    }
}
