package com.nornenix.ebook.app.ad;

/** An {@link AdBean}: the name that the app's screens and managers use. */
public class AdItem extends AdBean {
    public AdItem(String adType, String adUnitId, String secondaryAdId) {
        super(adType, adUnitId, secondaryAdId);
    }
}
