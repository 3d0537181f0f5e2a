package com.xyz.mobads.sdk.bean;

/**
 * The shape of an ad pager: as wide and high as its parent, or a 320x50 banner strip.
 */
public enum AdSizeManger {
    MATCH_PARENT(0, 0), SIZE_320x50(320, 50);

    public final int width, height;

    AdSizeManger(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
