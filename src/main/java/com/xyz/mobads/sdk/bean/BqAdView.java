package com.xyz.mobads.sdk.bean;

/**
 * One ad as the ad server sends it (see AdManager.objectToAdBean); json is the raw entry.
 * The image is given once per screen density: l, m, h, xh, xxh, and imgurl as the default.
 */
public class BqAdView {
    private String adid, adtitle, addesc, adurl, tplid, stattype, browser, subtitle, score, json;
    private String imgurl, limgurl, mimgurl, himgurl, xhimgurl, xxhimgurl;

    public String getAdid() { return adid; }
    public void setAdid(String adid) { this.adid = adid; }
    public String getAdtitle() { return adtitle; }
    public void setAdtitle(String adtitle) { this.adtitle = adtitle; }
    public String getAddesc() { return addesc; }
    public void setAddesc(String addesc) { this.addesc = addesc; }
    public String getAdurl() { return adurl; }
    public void setAdurl(String adurl) { this.adurl = adurl; }
    public String getTplid() { return tplid; }
    public void setTplid(String tplid) { this.tplid = tplid; }
    public void setStattype(String stattype) { this.stattype = stattype; }
    /** "1": the link opens inside the app (an .apk is downloaded); else in the browser. */
    public String getBrowser() { return browser; }
    public void setBrowser(String browser) { this.browser = browser; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public String getScore() { return score; }
    public void setScore(String score) { this.score = score; }
    public String getJson() { return json; }
    public void setJson(String json) { this.json = json; }
    public String getImgurl() { return imgurl; }
    public void setImgurl(String imgurl) { this.imgurl = imgurl; }
    public String getLimgurl() { return limgurl; }
    public void setLimgurl(String limgurl) { this.limgurl = limgurl; }
    public String getMimgurl() { return mimgurl; }
    public void setMimgurl(String mimgurl) { this.mimgurl = mimgurl; }
    public String getHimgurl() { return himgurl; }
    public void setHimgurl(String himgurl) { this.himgurl = himgurl; }
    public String getXhimgurl() { return xhimgurl; }
    public void setXhimgurl(String xhimgurl) { this.xhimgurl = xhimgurl; }
    public String getXxhimgurl() { return xxhimgurl; }
    public void setXxhimgurl(String xxhimgurl) { this.xxhimgurl = xxhimgurl; }
}
