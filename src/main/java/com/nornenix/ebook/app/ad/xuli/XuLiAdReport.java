/*
 * Data model for one ad report row, persisted through LitePal because it extends DataSupport. Each
 * private field becomes a string column. Callers fill it with the setters and save it with
 * DataSupport's methods.
 */
package com.nornenix.ebook.app.ad.xuli;

import org.litepal.crud.DataSupport;

/**
 * Every value, the flags and times included, is a String, so callers choose the text format for
 * booleans and timestamps.
 */
public class XuLiAdReport extends DataSupport {

    private String adid;         //广告ID
    private String isLoaded;     //广告是否成功加载
    private String clickClose;   //是否点击关闭按钮
    private String loadTime;     //广告加载时间
    private String displayTime;  //广告展示时间
    private String saveTime;     //广告保存时间
    private String planid;       //广告计划ID
    private String posid;        //广告位ID

    public String getAdid() {
        return adid;
    }

    public String getClickClose() {
        return clickClose;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public String getIsLoaded() {
        return isLoaded;
    }

    public String getLoadTime() {
        return loadTime;
    }

    public String getPlanid() {
        return planid;
    }

    public String getPosid() {
        return posid;
    }

    public String getSaveTime() {
        return saveTime;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public void setClickClose(String clickClose) {
        this.clickClose = clickClose;
    }

    public void setDisplayTime(String displayTime) {
        this.displayTime = displayTime;
    }

    public void setIsLoaded(String isLoaded) {
        this.isLoaded = isLoaded;
    }

    public void setLoadTime(String loadTime) {
        this.loadTime = loadTime;
    }

    public void setPlanid(String planid) {
        this.planid = planid;
    }

    public void setPosid(String posid) {
        this.posid = posid;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }
}
