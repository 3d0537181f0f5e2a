/*
 * Loads the app's remote settings once and keeps the ad placement configuration they contain,
 * which screens then query through one shared instance. init sends the settings request through
 * FifoTaskScheduler and records the ad switch, the SDK host, the splash config and host overrides.
 * It then hands the response to parseConfig to fill the per-placement fields. After that it calls
 * back on the UI thread and may start a timer that clears the SDK's ad cache. Each isXxxEnabled
 * check combines a caller-set closed flag (for some slots), whether the slot's "list" holds any
 * entry, and isSwitchOn, which also needs a live network.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.utils.DeviceAppUtils;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.config.AppActions;
import com.nornenix.ebook.app.config.AppSettings;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.xyz.mobads.sdk.AdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdConfig {
    private static AdConfig instance;

    /**
     * Creates the shared instance on first use; the second null check inside the class lock stops
     * two threads that both saw null from each building one.
     */
    public static AdConfig getInstance() {
        if (instance == null) {
            synchronized (AdConfig.class) {
                if (instance == null) {
                    instance = new AdConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Each placement field holds the JSON object for one slot and stays null until parseConfig
     * runs, or when the response lacks that key.
     */
    private JSONObject bannerShelf;
    private JSONObject shelfTxtLink;//书架文本链

    private JSONObject searchNative;//热搜原生
    private JSONObject categoryList;

    private JSONObject topWeek;

    private JSONObject myFootprint;
    private JSONObject bannerHome;
    private JSONObject bannerHome2;
    private JSONObject insertRect;

    private JSONObject textLink;

    private JSONObject bannerReadOver;
    private JSONObject coverLast;

    private JSONObject insertPageReadOver;

    private JSONObject bannerShudan;
    private JSONObject shudanList;
    private JSONObject cover;

    private JSONObject bannerBottom;
    private JSONObject bannerDetail;

    private JSONObject binfoLast1;
    private JSONObject binfoLast2;
    private JSONObject binfoLast3;

    private JSONObject shelfNative;

    public String bdingHost;
    public String bdingSbHost;
    private String swlSdkHost;
    /**
     * Stays false unless a settings response carries adswitch equal to 1; a missing key reads as
     * 0, which means off.
     */
    private boolean adSwitchOn = false;
    /**
     * 开屏配置
     */
    private JSONObject openConfig;
    private JSONObject data;

    /**
     * Set while the settings request is in flight and cleared afterwards, whether the request
     * succeeded or threw.
     */
    public boolean loading;

    /**
     * The closed flags are set only by callers, and nothing in this class resets them; while one
     * is true, the matching enabled check returns false whatever the config says.
     */
    public boolean coverClosed;

    public boolean bannerHomeClosed;
    public boolean bannerReadOverClosed;

    public boolean bannerShudanClosed;
    public boolean bannerHome2Closed;
    public boolean insertRectClosed;

    public boolean bannerShelfClosed;
    public boolean shelfNativeClosed;
    public boolean bannerBottomClosed;
    public boolean bannerDetailClosed;

    /**
     * Receives the final ad switch value on the UI thread once init has finished parsing.
     */
    public interface InitListener {
        void onResult(boolean isOpen);
    }

    public interface CloseListener {
        void onClose(int reqCode);
    }

    /**
     * Reserves 50 dp for an ad strip only when ads are on and the network is up, so at a density
     * of 2.0 this returns 100 px, and otherwise 0.
     */
    public int getAdPaddingPx() {
        return isSwitchOn() ? DisplayUtils.dpToPxRounded(50.0F) : 0;
    }

    /**
     * Runs the settings request and parsing through FifoTaskScheduler, posts the result to
     * listener with runOnUiThread, and then schedules the cache-clearing timer; calling it again
     * starts another request and possibly another timer.
     */
    public void init(final Context context, final InitListener listener) {
        AdManager.getInstance();

        FifoTaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loading = true;
                    // A null response leaves data, the switch, the hosts and the splash config as
                    // they were, so later steps work on any earlier result.
                    JSONObject json = HttpHelper.requestJson(ServerUrls.getSettingUrl(), true);
                    if (null != json) {
                        data = json.optJSONObject("data");
                        int adswitch = data.optInt("adswitch");
                        swlSdkHost = data.optString("swlsdkhost");
                        openConfig = data.optJSONObject("open");
                        String imagehost = data.optString("imagehost");
                        // The image host is stored only when non-empty, so an empty value keeps
                        // whatever address was saved before.
                        if (!TextUtils.isEmpty(imagehost)) {
                            PreferenceHelper.getInstance().putString("SP_IMAGE_SERVICE_ADDRESS_KEY", imagehost);
                        }

                        String bakhost = data.optString("bakhost");
                        if (!TextUtils.isEmpty(bakhost)) {
                            AppSettings.getInstance().setHost(bakhost);
                        }

                        try {
                            // The first entry whose "to" equals this build's channel wins, and its
                            // inithost replaces the bakhost set just above. For example, with
                            // channel "x", the entries [{to:"y"},{to:"x",inithost:"h"}] set the
                            // host to "h". A matching entry with an empty inithost still ends the
                            // search and leaves bakhost in place.
                            JSONArray channels = data.optJSONArray("channel");
                            if (null != channels && channels.length() > 0) {
                                for (int i = 0; i < channels.length(); i++) {
                                    JSONObject channel = channels.optJSONObject(i);

                                    if (channel != null) {
                                        String currentChannel = DeviceAppUtils.getUmengChannel(AppContext.getInstance());
                                        String to = channel.optString("to");
                                        String iniHost = channel.optString("inithost");
                                        if (to.equals(currentChannel)) {
                                            if (!TextUtils.isEmpty(iniHost)) {
                                                AppSettings.getInstance().setHost(iniHost);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }

                        // If anything above throws into the outer catch, this line is not reached
                        // and the switch keeps its previous value.
                        adSwitchOn = (1 == adswitch);
                    }
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                loading = false;
                // data is a field, so after a failed request this re-parses the last successful
                // response, or is skipped when none has arrived.
                if (data != null) {
                    parseConfig(context, data);
                }

                try {
                    // context must be an Activity; otherwise the cast throws, the catch below
                    // swallows it, and listener is never called.
                    Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This runs on the UI thread after parseConfig has run, so slot
                                // getters are set when onResult fires.
                                if (adSwitchOn) {
                                    try {
                                        // The SDK is initialised with the host read from
                                        // swlsdkhost, and only when the switch is on.
                                        SampleApplicationLike.getAppClient().initSwlAd(swlSdkHost);
                                    } catch (Exception ignore) {
                                        ignore.printStackTrace();
                                    }
                                }
                                if (listener != null) {
                                    listener.onResult(adSwitchOn);
                                }
                            } catch (Exception ignore) {
                                ignore.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                // The slots were parsed above even when the ad switch is off. Each enabled check also
                // requires isSwitchOn, so the slots still report disabled.
                if (data != null) {
                    // The patch hosts are known now: check for a hot patch.
                    AppActions.checkPatch(context);

                    //定时刷新广告缓存
                    if (swlAdInterval > 0) {
                        // Clears the SDK ad cache every swlAdInterval ms, with the first run one
                        // interval from now; for example, swladtimer "0.5" gives 1,800,000 ms.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    AdManager.getInstance().clearAdCacheAds();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, swlAdInterval, swlAdInterval);
                    }
                }
            }
        });
    }

    /**
     * Copies slot objects out of the response by key, and several keys differ from the field names
     * (bannerbshome, insertRect, insertPagereadover). Because the outer try wraps everything, an
     * exception from setBdznKey or setDiscover leaves all slot fields at their previous values.
     */
    private void parseConfig(Context context, JSONObject data) {
        try {
            String bdznKey = data.optString("bdznkey");
            AppSettings.getInstance().setBdznKey(bdznKey);
            JSONObject discover = data.optJSONObject("discover");
            AppSettings.getInstance().setDiscover(context.getPackageName(), discover);
            //解析广告配置
            bannerShelf = data.optJSONObject("bannershelf");
            shelfTxtLink = data.optJSONObject("shelftxtlink");
            searchNative = data.optJSONObject("searchnative");
            categoryList = data.optJSONObject("categorylist");
            topWeek = data.optJSONObject("topweek");
            shelfNative = data.optJSONObject("shelfnative");
            cover = data.optJSONObject("cover");

            bannerHome = data.optJSONObject("bannerbshome");
            bannerHome2 = data.optJSONObject("bannerbshome2");
            shudanList = data.optJSONObject("shudanlist");
            bannerBottom = data.optJSONObject("bannerbottom");
            bannerShudan = data.optJSONObject("bannershudan");
            bannerDetail = data.optJSONObject("bannerdetail");
            binfoLast1 = data.optJSONObject("binfolast1");
            binfoLast2 = data.optJSONObject("binfolast2");
            binfoLast3 = data.optJSONObject("binfolast3");
            bannerReadOver = data.optJSONObject("bannerreadover");
            coverLast = data.optJSONObject("coverlast");
            insertRect = data.optJSONObject("insertRect");

            textLink = data.optJSONObject("textlink");
            insertPageReadOver = data.optJSONObject("insertPagereadover");
            myFootprint = data.optJSONObject("myfootprint");

            try {
                // 小时转换为毫秒
                String intervalStr = data.optString("swladtimer");
                if (!TextUtils.isEmpty(intervalStr)) {
                    // Hours become milliseconds: "2" gives 2·60·60·1000 = 7,200,000, and "1.5"
                    // gives 5,400,000. A non-numeric value throws NumberFormatException, which is
                    // caught, so the previous interval is kept.
                    swlAdInterval = (long) (Float.parseFloat(intervalStr) * 60 * 60 * 1000);
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            try {
                // optString yields an empty string, not null, when a key is missing.
                bdingHost = data.optString("bdinghost");
                bdingSbHost = data.optString("bdingsbhost");
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Zero until a swladtimer value is parsed, and init starts no timer while it is zero.
     */
    public long swlAdInterval;

    /**
     * The network is checked on every call, so the enabled checks can change with connectivity
     * even though the config does not.
     */
    private boolean isSwitchOn() {
        //检测网络
        return ResourceUtils.isNetworkAvailable(AppContext.getInstance()) && adSwitchOn;
    }

    /**
     * True only when "close" reads as the string "1"; optString also turns a numeric 1 into "1".
     */
    public boolean isClosed(JSONObject ad) {
        return ad != null && "1".equals(ad.optString("close"));
    }

    /**
     * The "Interval" key (capital I) is in seconds, so 30 becomes 30,000 ms; a missing key or a
     * null slot gives 0.
     */
    public long getIntervalMillis(JSONObject ad) {
        return ad != null
                ? ad.optLong("Interval", 0) * 1000
                : 0;
    }

    public JSONObject getBannerBottom() {
        return bannerBottom;
    }

    /**
     * Returns null when the slot is null or has no "list" array, and an empty list when the array
     * is empty. Each element's adpt, adid and adidmiddle become one AdItem, with missing keys
     * giving empty strings.
     */
    public List<AdItem> parseAdList(JSONObject ad) {
        List<AdItem> adList = null;
        JSONArray array;
        if (ad != null && (array = ad.optJSONArray("list")) != null) {
            adList = new ArrayList<>();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject json = array.optJSONObject(i);
                AdItem item = new AdItem(
                        json.optString("adpt"),
                        json.optString("adid"),
                        json.optString("adidmiddle")
                );
                adList.add(item);
            }
        }
        return adList;
    }


    /**
     * Requires that callers have not closed the slot, that it has at least one list entry, and
     * that ads are switched on with a network.
     */
    public boolean isBannerBottomEnabled() {
        return !bannerBottomClosed && hasAds(bannerBottom) && isSwitchOn();
    }

    public JSONObject getBannerDetail() {
        return bannerDetail;
    }

    /**
     * Parses the whole list on every call, and reports true only for at least one entry.
     */
    public boolean hasAds(JSONObject ad) {
        if (ad == null) {
            return false;
        }
        List<AdItem> adList = parseAdList(ad);
        return adList != null && adList.size() > 0;
    }

    public boolean isBannerDetailEnabled() {
        return !bannerDetailClosed && hasAds(bannerDetail) && isSwitchOn();
    }

    /**
     * The three binfoLast slots have no closed flag, so only the config and the switch decide.
     */
    public boolean isBinfoLast1Enabled() {
        return hasAds(binfoLast1) && isSwitchOn();
    }

    public JSONObject getBinfoLast1() {
        return binfoLast1;
    }

    public boolean isBinfoLast2Enabled() {
        return hasAds(binfoLast2) && isSwitchOn();
    }

    /**
     * Returns the second binfoLast slot, while getBinfoLastAlt returns the third.
     */
    public JSONObject getBinfoLast() {
        return binfoLast2;
    }

    public boolean isBinfoLast3Enabled() {
        return hasAds(binfoLast3) && isSwitchOn();
    }

    public JSONObject getBinfoLastAlt() {
        return binfoLast3;
    }

    public JSONObject getBannerShelf() {
        return bannerShelf;
    }

    public JSONObject getShelfTxtLink() {
        return shelfTxtLink;
    }

    /**
     * Either the text-link slot or the banner slot having entries is enough to enable the shelf
     * area.
     */
    public boolean isBannerShelfEnabled() {
        return !bannerShelfClosed && (hasAds(shelfTxtLink) || hasAds(bannerShelf)) && isSwitchOn();
    }

    public JSONObject getShelfNative() {
        return shelfNative;
    }

    public boolean isShelfNativeEnabled() {
        return !shelfNativeClosed && hasAds(shelfNative) && isSwitchOn();
    }

    public JSONObject getCover() {
        return cover;
    }

    public boolean isCoverEnabled() {
        return !coverClosed && hasAds(cover) && isSwitchOn();
    }

    public JSONObject getOpenConfig() {
        return openConfig;
    }

    public boolean isOpenConfigEnabled() {
        // openConfig is read in init rather than parseConfig, so it is set even when parseConfig
        // fails part-way.
        return hasAds(openConfig) && isSwitchOn();
    }

    public boolean isSearchNativeEnabled() {
        return hasAds(searchNative) && isSwitchOn();
    }

    public JSONObject getSearchNative() {
        return searchNative;
    }

    public boolean isCategoryListEnabled() {
        return hasAds(categoryList) && isSwitchOn();
    }

    public JSONObject getCategoryList() {
        return categoryList;
    }

    public boolean isTopWeekEnabled() {
        return hasAds(topWeek) && isSwitchOn();
    }

    public JSONObject getTopWeek() {
        return topWeek;
    }

    public JSONObject getMyFootprint() {
        return myFootprint;
    }

    public boolean isFootprintEnabled() {
        return hasAds(myFootprint) && isSwitchOn();
    }

    public JSONObject getBannerHome() {
        return bannerHome;
    }

    public boolean isBannerHomeEnabled() {
        return !bannerHomeClosed && hasAds(bannerHome) && isSwitchOn();
    }

    public JSONObject getBannerHome2() {
        return bannerHome2;
    }

    public boolean isBannerHome2Enabled() {
        return !bannerHome2Closed && hasAds(bannerHome2) && isSwitchOn();
    }


    public JSONObject getInsertRect() {
        return insertRect;
    }

    public boolean isInsertRectEnabled() {
        return !insertRectClosed && hasAds(insertRect) && isSwitchOn();
    }

    public JSONObject getTextLink() {
        return textLink;
    }

    public boolean isTextLinkEnabled() {
        return hasAds(textLink) && isSwitchOn();
    }

    public JSONObject getBannerReadOver() {
        return bannerReadOver;
    }

    public boolean isBannerReadOverEnabled() {
        return !bannerReadOverClosed && hasAds(bannerReadOver) && isSwitchOn();
    }

    public JSONObject getCoverLast() {
        return coverLast;
    }

    public boolean isCoverLastEnabled() {
        return hasAds(coverLast) && isSwitchOn();
    }

    public JSONObject getInsertPageReadOver() {
        return insertPageReadOver;
    }

    public boolean isInsertPageReadOverEnabled() {
        return hasAds(insertPageReadOver) && isSwitchOn();
    }

    public JSONObject getBannerShudan() {
        return bannerShudan;
    }

    public boolean isBannerShudanEnabled() {
        return !bannerShudanClosed && hasAds(bannerShudan) && isSwitchOn();
    }

    public boolean isShudanListEnabled() {
        return hasAds(shudanList) && isSwitchOn();
    }

    public JSONObject getShudanList() {
        return shudanList;
    }
}
