/*
 * Talks to a remote ad service for three things: fetching ad lists, opening an ad's link, and
 * sending display reports. Requests are GET URLs signed with a token, which is a hash of appId,
 * the secret and the current Unix second. The same second value is sent as the time parameter. Ad
 * lists come back under data.adlist, and parseAd turns each entry into a BqAdView. Reports are
 * first saved to the local database on the TaskDispatcher thread; uploadCachedReport then sends
 * one saved row at a time and deletes it when the server answers with code 0. The uniStr
 * identifier is shared by both request paths and persisted in preferences.
 */
package com.nornenix.ebook.app.ad.xuli;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nornenix.ebook.app.config.AppSettings;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.utils.DeviceAppUtils;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class XuLiAdManager {

    private String devId = "YOUR_XULI_DEV_ID";
    private String appId = "YOUR_XULI_APP_ID";
    private String platform = "2";
    private String action = "developer";
    /**
     * Only its hash inside the token goes into URLs; the key itself is never appended.
     */
    private String secretKey = "YOUR_XULI_SECRET_KEY";

    private String deviceId;
    /**
     * Stays empty until the first request, which loads it from preferences or generates and stores
     * it, so it remains the same across launches.
     */
    private String uniStr;
    private static volatile XuLiAdManager instance;

    private XuLiAdManager(){
        deviceId =  DeviceAppUtils.getDeviceId(SampleApplicationLike.getAppClient().getApplication());
    }


    public static XuLiAdManager getInstance(){
        if(instance == null){
            synchronized (XuLiAdManager.class) {
                if(instance == null){
                    instance = new XuLiAdManager();
                }
            }
        }
        return instance;
    }


    private void uploadCachedReport(){
        try {
            // Takes a single stored row, so each call uploads at most one pending report.
            XuLiAdReport report = DataSupport.findFirst(XuLiAdReport.class);

            if(report != null){
                String posid = report.getPosid();
                String planid = report.getPlanid();
                String adid = report.getAdid();
                String isLoaded = report.getIsLoaded();
                String displayTime = report.getDisplayTime();
                String loadTime = report.getLoadTime();
                String clickClose = report.getClickClose();
                String time = String.valueOf(System.currentTimeMillis()/1000);

                if (TextUtils.isEmpty(uniStr)) {
                    // The hash passed as the default is used only when nothing is stored yet. It
                    // mixes appId, the second, deviceId and a random int, and the result is
                    // written back so later runs reuse it.
                    uniStr = PreferenceHelper.getInstance().getString("SP_XULI_UNISTR_VALUE_KEY", ResourceUtils.hash(appId + time + deviceId + new Random().nextInt(Integer.MAX_VALUE)));
                    PreferenceHelper.getInstance().putString("SP_XULI_UNISTR_VALUE_KEY",uniStr);
                }
                String token = ResourceUtils.hash(appId + "#" + secretKey + "#" +time);
                String url = AppSettings.getInstance().host("http://api.xuli.com") + "/?action=" + action
                        + "&opt=" + "reportAdData"
                        + "&devid=" + devId
                        + "&appid=" + appId
                        + "&plat=" + platform
                        + "&posid=" + posid
                        + "&device_id=" + deviceId
                        + "&unistr=" + uniStr
                        + "&token=" + token
                        + "&time=" + time
                        + "&planid=" + planid
                        + "&adid=" + adid
                        + "&isLoaded=" + isLoaded
                        + "&displayTime=" + displayTime
                        + "&loadTime=" + loadTime
                        + "&clickClose=" + clickClose;
                JSONObject infoObject = HttpHelper.requestJson(url);
                if(infoObject != null){
                    int code = infoObject.optInt("code");
                    // optInt returns 0 when "code" is absent, so a reply without a code is also
                    // treated as accepted.
                    if(code == 0){
                        // Deletes every stored row whose saveTime matches, so rows saved in the
                        // same millisecond go together.
                        DataSupport.deleteAll(XuLiAdReport.class,"saveTime = ?", String.valueOf(report.getSaveTime()));
                    }
                }
            }
        }catch (Exception e){
            // On any failure the row stays in the database for a later upload attempt.
            e.printStackTrace();
        }
    }

    /**
     * Builds an ad from one entry of the ad list; the image is the first "vertical" one.
     */
    public BqAdView parseAd(JSONObject info){
        BqAdView ad = null;
        // A null entry yields null; fetchAdList never passes null.
        if(info != null){
            ad = new BqAdView();
            ad.setAdid(info.optString("adid"));
            ad.setAdtitle(info.optString("title"));
            ad.setAddesc(info.optString("description"));
            ad.setAdurl(info.optString("url"));
            // The plan id is stored in the tplid slot, and saveAdReport reads it back from there
            // as the report's plan id.
            ad.setTplid(info.optString("planid"));
            ad.setStattype(info.optString("adstype"));
            //img
            JSONObject imgObj =  info.optJSONObject("img");
            //vertical
            if(imgObj != null){
                JSONArray imgArray = imgObj.optJSONArray("vertical");
                if(imgArray != null && imgArray.length() > 0){
                    // An empty or missing "vertical" array leaves the image URL unset.
                    ad.setImgurl(imgArray.optString(0));
                }
            }
            // Keeps the whole raw entry so callers can read fields not mapped above.
            ad.setJson(info.toString());
        }
        return ad;
    }

    /*
     * 获取广告数据
     *
     * */
    public List<BqAdView> getAdList(String posId){
        return fetchAdList("getAdList",posId);
    }

    /**
     * opt selects the server operation. The result is never null: it stays empty when no JSON
     * object comes back, when code is non-zero, or when data or adlist is missing.
     */
    public List<BqAdView> fetchAdList(String opt,String posId){
        String time = String.valueOf(System.currentTimeMillis()/1000);
        if (TextUtils.isEmpty(uniStr)) {
            uniStr = PreferenceHelper.getInstance().getString("SP_XULI_UNISTR_VALUE_KEY", ResourceUtils.hash(appId + time + deviceId + new Random().nextInt(Integer.MAX_VALUE)));
            PreferenceHelper.getInstance().putString("SP_XULI_UNISTR_VALUE_KEY",uniStr);
        }
        // The token and the time parameter use the same second value computed above.
        String token = ResourceUtils.hash(appId + "#" + secretKey + "#" +time);
        String url = AppSettings.getInstance().host("http://api.xuli.com") + "/?action=" + action
                + "&opt=" + opt
                + "&devid=" + devId
                + "&appid=" + appId
                + "&plat=" + platform
                + "&posid=" + posId
                + "&device_id=" + deviceId
                + "&unistr=" + uniStr
                + "&token=" + token
                + "&time=" + time;
        List<BqAdView> adViewList = new ArrayList<BqAdView>();
        JSONObject infoObject = HttpHelper.requestJson(url);
        if(infoObject != null){
            int code = infoObject.optInt("code");
            if(code == 0){
                JSONObject dataObject = infoObject.optJSONObject("data");
                if(dataObject != null){
                    //adlist
                    JSONArray infoArray = dataObject.optJSONArray("adlist");
                    if(infoArray != null && infoArray.length() > 0){
                        int length = infoArray.length();
                        for(int i = 0;i < length ;i++){
                            JSONObject obj = infoArray.optJSONObject(i);
                            // Null array entries are skipped, so the list can be shorter than
                            // adlist.
                            if(obj != null){
                                adViewList.add(parseAd(obj));
                            }
                        }
                    }
                }
            }
        }
        return adViewList;
    }

    /**
     * 打开链接
     *
     * @param obj     广告信息
     */
    public void openAdLink(Context context, String posId, BqAdView obj) {
        // The outer catch covers a null obj, since getAdurl() would throw before any intent is
        // built.
        try {
            String openAdClickStr = obj.getAdurl();
            try {
                Intent intentOpenBrowerApp = new Intent();
                intentOpenBrowerApp.setAction("android.intent.action.VIEW");
                intentOpenBrowerApp.setData(Uri.parse(openAdClickStr));
                // Targets the stock browser activity by explicit class name first; if
                // startActivity throws, for example because that activity is absent, the fallback
                // below sends an implicit VIEW intent and lets the system pick a handler.
                intentOpenBrowerApp.setClassName("com.android.browser",
                        "com.android.browser.BrowserActivity");
                context.startActivity(intentOpenBrowerApp);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Intent intentOpenBrowerApp = new Intent();
                    intentOpenBrowerApp.setAction("android.intent.action.VIEW");
                    intentOpenBrowerApp.setData(Uri.parse(openAdClickStr));
                    context.startActivity(intentOpenBrowerApp);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void saveAdReport(String posId,BqAdView ad,boolean isLoaded,long showTime,long loadTime){
        String tplid = ad.getTplid();
        String adid = ad.getAdid();
        String loadStatus = isLoaded ? "1":"0";
        // showTime is in milliseconds and becomes whole seconds, e.g. 5000 gives "5"; loadTime is
        // sent unchanged.
        String displayTime = String.valueOf(showTime/1000);
        String loadTimeStr = String.valueOf(loadTime);
        String clickClose = "0";
        ReportSaveTask task = new ReportSaveTask(posId,tplid,adid,loadStatus,displayTime,loadTimeStr,clickClose);
        // Runs on the dispatcher so the database write and upload stay off the caller's thread.
        TaskDispatcher.getInstance().execute(task);
    }

    public void loadAd(String posId, OnNetiveInfoListener listener){
        loadAdInBackground("getAdList",posId,listener);
    }
    /**
     * The action argument becomes the opt query value; it does not change the action field.
     */
    public void loadAdInBackground(String action, String posId, OnNetiveInfoListener listener){
        InfoLoadTask task = new InfoLoadTask(action,posId,listener);
        // The shared pool lets several loads run in parallel instead of on the serial default
        // executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void flushPendingReports(){
        TaskDispatcher.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // Uploads one pending report per call.
                uploadCachedReport();
            }
        });
    }


    /**
     * First saves a report row, then tries to upload the oldest pending one.
     */
    private class ReportSaveTask implements Runnable{
        private String posId;
        private String planId;
        private String adId;
        private String isLoaded;
        private String displayTime;
        private String loadTime;
        private String clickClose;

        public ReportSaveTask(String posId, String planId, String adId, String isLoaded, String displayTime, String loadTime, String clickClose) {
            this.posId = posId;
            this.planId = planId;
            this.adId = adId;
            this.isLoaded = isLoaded;
            this.displayTime = displayTime;
            this.loadTime = loadTime;
            this.clickClose = clickClose;
        }

        @Override
        public void run() {
            try {
                XuLiAdReport report = new XuLiAdReport();
                report.setPosid(posId);
                report.setPlanid(planId);
                report.setAdid(adId);
                report.setIsLoaded(isLoaded);
                report.setDisplayTime(displayTime);
                report.setLoadTime(loadTime);
                report.setClickClose(clickClose);
                // The millisecond save time is the key uploadCachedReport uses to delete the row
                // after success.
                report.setSaveTime(String.valueOf(System.currentTimeMillis()));
                report.save();
            }catch (Exception e){
                e.printStackTrace();
            }
            // Runs even when the save failed, so rows left over from earlier runs still drain.
            uploadCachedReport();
        }
    }
    private class InfoLoadTask extends AsyncTask<Void, Void, List<BqAdView>> {
        private String action;
        private String posId;
        private OnNetiveInfoListener listener;

        public InfoLoadTask(final String action, final String posId, final OnNetiveInfoListener listener) {
            this.action = action;
            this.posId = posId;
            this.listener = listener;
        }

        protected List<BqAdView> requestAds(Void... params) {
            return fetchAdList(action,posId);
        }
        protected void deliverResult(List<BqAdView> result) {
            super.onPostExecute(result);
            // Only the first ad reaches the listener; an empty list or a null first entry triggers
            // onFailed instead.
            if(result != null && result.size() > 0){
                BqAdView ad = result.get(0);
                if(listener != null && ad != null){
                    listener.onInfo(ad);
                    return;
                }

            }
            if(listener != null){
                listener.onFailed();
            }
        }

        @Override
        protected List<BqAdView> doInBackground(Void... params) {
            // Runs on a pool thread; the result is delivered on the main thread through
            // onPostExecute.
            return requestAds(params);
        }

        @Override
        protected void onPostExecute(List<BqAdView> result) {
            deliverResult(result);
        }
    }
}
