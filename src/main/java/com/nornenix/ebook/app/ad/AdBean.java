package com.nornenix.ebook.app.ad;

/**
 * One entry of an ad slot's list: the ad platform ("swl", "xl", "gle", "gleins"), the unit id
 * on it (SWL zone, XuLi position, Google unit) and a second unit id. The home banner's entries
 * (type, target, image) use the same bean. {@link AdItem} is this bean under its other name.
 */
public class AdBean {
    private final String adType;
    private final String adUnitId;
    private final String secondaryAdId;

    public AdBean(String adType, String adUnitId, String secondaryAdId) {
        this.adType = adType;
        this.adUnitId = adUnitId;
        this.secondaryAdId = secondaryAdId;
    }

    public String getAdType() {
        return adType;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getSecondaryAdId() {
        return secondaryAdId;
    }
}
