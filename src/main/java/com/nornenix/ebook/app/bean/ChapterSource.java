package com.nornenix.ebook.app.bean;

/**
 * Another site that carries a chapter (Gson): its page, the rule that picks the text and the
 * replacement applied to it.
 */
public class ChapterSource {
    private String url;
    private String regRule;
    private String replacement;
    private String webName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRegRule() {
        return regRule;
    }

    public String getReplacement() {
        return replacement;
    }

    public String getWebName() {
        return webName;
    }

    public void setWebName(String webName) {
        this.webName = webName;
    }
}
