package com.sohu.cyan.android.sdk.entity;

/**
 * One line of assets/emoji.txt: the image's asset path and the name written as "[/name]".
 */
public class ChatEmoji {
    private String name;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
