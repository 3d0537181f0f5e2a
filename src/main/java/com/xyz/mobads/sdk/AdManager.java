/*
 * Keeps ad SDK state in one lazily created instance. setAppSid stores the application context,
 * host, app id and key, and samples screen size and dpi. getAdViewData then fetches an ad list for
 * a slot key, turns each JSON entry into a BqAdView and caches the list under that key.
 * randomAdPosition reorders a cached list, and goBrowser adds Base64 device and click data to an
 * ad URL and opens it in a browser. Calls that read the context or app id depend on setAppSid
 * having run first.
 */
package com.xyz.mobads.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdInitListener;
import com.xyz.mobads.sdk.net.AdRequest;
import com.xyz.mobads.sdk.net.AdResponse;
import com.nornenix.ebook.app.utils.DeviceAppUtils;
import com.xyz.mobads.sdk.util.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {
    /**
     * Volatile, so the double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private static volatile AdManager mInstance;
    /**
     * Maps each rst key to the last list stored for it; a later store for the same key replaces
     * the earlier list.
     */
    private Map<String, List<BqAdView>> cacheAds;
    private boolean isPause;
    private String mHost;
    private String mAppId;
    private String mAppKey;
    private Context mContext;
    private String mDeviceId;
    private DpiLevel mMetricsDpi;
    private OnAdInitListener mOnInitListener;
    private int sheight;
    private int swidth;

    public enum DpiLevel {
        ldpi,
        mdpi,
        hdpi,
        xhdpi,
        xxhdpi,
        xxxhdpi
    }

    public AdManager() {
        this.cacheAds = new HashMap<>();
    }

    public static AdManager getInstance() {
        if (mInstance == null) {
            synchronized (AdManager.class) {
                if (mInstance == null) {
                    mInstance = new AdManager();
                }
            }
        }
        return mInstance;
    }

    private void initScreenDpi() {
        DisplayMetrics dm = this.mContext.getResources().getDisplayMetrics();
        this.swidth = dm.widthPixels;
        this.sheight = dm.heightPixels;
        // Only xdpi picks the bucket, and each range is open below and closed above: 160.0 gives
        // mdpi, 160.1 gives hdpi. A reading of 0 or less also leaves mMetricsDpi unchanged, which
        // is null if it was never set.
        float density = dm.xdpi;
        float density2 = dm.ydpi;
        // Bucket by horizontal dpi; values above 640 leave the level unset
        if (0.0f < density && density <= 120.0f) {
            this.mMetricsDpi = DpiLevel.ldpi;
        } else if (120.0f < density && density <= 160.0f) {
            this.mMetricsDpi = DpiLevel.mdpi;
        } else if (160.0f < density && density <= 240.0f) {
            this.mMetricsDpi = DpiLevel.hdpi;
        } else if (240.0f < density && density <= 320.0f) {
            this.mMetricsDpi = DpiLevel.xhdpi;
        } else if (320.0f < density && density <= 480.0f) {
            this.mMetricsDpi = DpiLevel.xxhdpi;
        } else if (480.0f < density && density <= 640.0f) {
            this.mMetricsDpi = DpiLevel.xxxhdpi;
        }
    }

    public void addCacheAds(String rst, List<BqAdView> ads) {
        this.cacheAds.put(rst, ads);
    }

    public void clearAdCacheAds() {
        this.cacheAds.clear();
    }

    /**
     * Returns null when no app id is set, when the response or its JSON is missing, or when there
     * is no "ads" array. Otherwise it returns a list, possibly empty, that is also cached under
     * rst.
     */
    public List<BqAdView> getAdViewData(String rst) {
        // An empty or null app id reports code -10000 to the init listener, if there is one, and
        // skips the request.
        if (TextUtils.isEmpty(getAppId())) {
            if (this.mOnInitListener != null) {
                this.mOnInitListener.onFailure(new ErrorInfo(-10000, "未进行注册"));
            }
            return null;
        }
        List<BqAdView> listViewData = null;
        String adQuery = UrlUtils.buildAdQuery(rst);
        // The request URL is mHost followed directly by the query built from rst.
        AdResponse adRes = AdRequest.get(this.mHost + adQuery);
        if (adRes != null) {
            JSONObject adResJson = adRes.getJson();
            if (adResJson != null) {
                JSONArray array = adResJson.optJSONArray("ads");
                if (array != null) {
                    listViewData = new ArrayList<>();
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject arrayJson = array.optJSONObject(i);
                        // Entries that aren't JSON objects are skipped, so the list can be shorter
                        // than the array.
                        if (arrayJson != null) {
                            listViewData.add(objectToAdBean(arrayJson));
                        }
                    }
                    // Caching happens only when an "ads" array exists, so a failed fetch keeps any
                    // earlier list for rst.
                    addCacheAds(rst, listViewData);
                }
            }
        }
        return listViewData;
    }

    public String getAppId() {
        return this.mAppId;
    }

    public String getAppKey() {
        return this.mAppKey;
    }

    public List<BqAdView> getCacheAds(String rst) {
        return this.cacheAds.get(rst);
    }

    public String getDeviceId() {
        // Looked up once and then reused; an empty or null result is looked up again on the next
        // call.
        if (TextUtils.isEmpty(this.mDeviceId)) {
            this.mDeviceId = DeviceAppUtils.getDeviceId(this.mContext);
        }
        return this.mDeviceId;
    }

    public String getOsVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    public DpiLevel getScreenDpi() {
        return this.mMetricsDpi;
    }

    public String getSysOsType() {
        return "android";
    }

    /**
     * Builds env JSON as {device:{...}, ads:[{z: stattype, a: adid, k: "", t: now in ms}]} and
     * appends it as &env= to the ad URL. It then tries the stock browser activity and falls back
     * to any app that handles a VIEW intent.
     */
    public void goBrowser(Context context, String stattype, BqAdView ad) {
        String url = null;
        try {
            JSONObject envJson = new JSONObject();
            JSONObject deviceJson = new JSONObject();
            deviceJson.put("deviceid", getDeviceId());
            deviceJson.put("ostype", getSysOsType());
            deviceJson.put("osversion", getOsVersion());
            deviceJson.put("swidth", String.valueOf(this.swidth));
            deviceJson.put("sheight", String.valueOf(this.sheight));
            envJson.put("device", deviceJson);
            JSONArray adArray = new JSONArray();
            JSONObject adItem = new JSONObject();
            adItem.put("z", stattype);
            adItem.put("a", ad.getAdid());
            adItem.put("k", "");
            adItem.put("t", System.currentTimeMillis());
            adArray.put(adItem);
            envJson.put("ads", adArray);
            String jsonStr = envJson.toString();
            // Device and click info go along as a Base64 "env" parameter
            String str = "&env=" + Base64.encodeToString(jsonStr.getBytes(), 2);
            url = ad.getAdurl();
            url = url + str;
        } catch (Exception e) {
            // Any failure while building the URL, including a null ad, returns without opening
            // anything.
            e.printStackTrace();
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            // If this explicit browser activity is missing, startActivity throws and the catch
            // retries with an implicit intent.
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            context.startActivity(intent);
        } catch (Exception e2) {
            try {
                e2.printStackTrace();
                Intent intent2 = new Intent();
                intent2.setAction("android.intent.action.VIEW");
                intent2.setData(Uri.parse(url));
                // Without a class name the system picks any app that handles the URL; a failure
                // here is only logged.
                context.startActivity(intent2);
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    public boolean isAdsdkOnPause() {
        return this.isPause;
    }

    /**
     * optString turns missing keys into empty strings rather than null, and the raw JSON text is
     * kept on the bean.
     */
    public BqAdView objectToAdBean(JSONObject object) {
        if (object == null) {
            return null;
        }
        BqAdView ad = new BqAdView();
        ad.setAdid(object.optString("adid"));
        ad.setAdtitle(object.optString("adtitle"));
        ad.setAddesc(object.optString("addesc"));
        ad.setAdurl(object.optString("adurl"));
        ad.setTplid(object.optString("tplid"));
        ad.setStattype(object.optString("stattype"));
        ad.setImgurl(object.optString("imgurl"));
        ad.setMimgurl(object.optString("mimgurl"));
        ad.setLimgurl(object.optString("limgurl"));
        ad.setHimgurl(object.optString("himgurl"));
        ad.setXhimgurl(object.optString("xhimgurl"));
        ad.setXxhimgurl(object.optString("xxhimgurl"));
        ad.setBrowser(object.optString("browser"));
        ad.setSubtitle(object.optString("subtitle"));
        ad.setScore(object.optString("score"));
        ad.setJson(object.toString());
        return ad;
    }

    public void onAdsdkOnPause() {
        this.isPause = true;
    }

    public void onAdsdkOnResume() {
        this.isPause = false;
    }

    /**
     * Moves the entry at position to the end of the cached list: [A,B,C] with position 0 becomes
     * [B,C,A]. An out-of-range position or an unmodifiable list throws inside the try and is only
     * logged.
     */
    public void randomAdPosition(String rst, int position) {
        synchronized (this) {
            try {
                List<BqAdView> adList = getCacheAds(rst);
                if (adList != null) {
                    adList.add(adList.remove(position));
                    addCacheAds(rst, adList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setAppSid(Context context, String host, String appID, String appKey) {
        setAppSid(context, host, appID, appKey, null);
    }

    public void setAppSid(Context context, String host, String appID, String appKey, OnAdInitListener listener) {
        // Stores the application context, so the long-lived instance doesn't hold the caller's
        // Activity; a null context throws here.
        this.mContext = context.getApplicationContext();
        this.mHost = host;
        this.mAppId = appID;
        this.mAppKey = appKey;
        this.mOnInitListener = listener;
        // && binds tighter than ||, so screen setup runs when the context is non-null and the app
        // id is non-empty, or whenever no listener is given. With appID "" and a null listener,
        // initScreenDpi still runs; only a listener plus an empty id reports -100.
        if (this.mContext != null && !TextUtils.isEmpty(this.mAppId) || this.mOnInitListener == null) {
            initScreenDpi();
        } else {
            this.mOnInitListener.onFailure(new ErrorInfo(-100, "appId为空"));
        }
    }
}
