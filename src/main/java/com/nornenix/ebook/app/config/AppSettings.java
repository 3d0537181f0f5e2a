package com.nornenix.ebook.app.config;

import android.text.TextUtils;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.utils.PreferenceHelper;

import org.json.JSONObject;

/**
 * Settings that the ad config hands down from the server: the API host, the site-search key,
 * the discover page; and the override of each fixed host literal, which the start and the tests
 * use to point every host at one server.
 */
public class AppSettings {
    private static final String KEY_HOST = "SP_SERVER_HOST_KEY";
    private static final String KEY_SEARCH = "SP_BDZN_KEY";
    private static final String KEY_DISCOVER = "SP_DISCOVER_KEY_";
    private static final String KEY_HOST_OVERRIDE = "SP_HOST_OVERRIDE_";
    private static final String KEY_PLUGIN = "SP_TTS_PLUGIN_";
    private static final AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    /** The API host that ServerUrls builds on; empty until one is set. */
    public String getServerHost() {
        return PreferenceHelper.getInstance().getString(KEY_HOST, "");
    }

    public void setHost(String host) {
        PreferenceHelper.getInstance().putString(KEY_HOST, host);
    }

    /** The site-search key ("bdznkey" of the ad config), sent as the search's site. */
    public String getSearchHost() {
        return PreferenceHelper.getInstance().getString(KEY_SEARCH, "");
    }

    public void setBdznKey(String key) {
        PreferenceHelper.getInstance().putString(KEY_SEARCH, key);
    }

    /** The discover page ({"title", "url"}) of the given package. */
    public void setDiscover(String pkg, JSONObject discover) {
        PreferenceHelper.getInstance().putString(KEY_DISCOVER + pkg, discover == null ? "" : discover.toString());
    }

    public String getDiscoverTitle() {
        return discover().optString("title");
    }

    public String getDiscoverUrl() {
        return discover().optString("url");
    }

    private JSONObject discover() {
        String pkg = com.nornenix.ebook.app.app.AppContext.getInstance().getPackageName();
        try {
            return new JSONObject(PreferenceHelper.getInstance().getString(KEY_DISCOVER + pkg, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The read-aloud plugin's page (shown when asking) and zip; empty until fetchPluginInfo. */
    public String getPluginUrl() {
        return PreferenceHelper.getInstance().getString(KEY_PLUGIN + "url", "");
    }

    public boolean isPluginDownloaded() {
        return !TextUtils.isEmpty(PreferenceHelper.getInstance().getString(KEY_PLUGIN + "file", ""));
    }

    /** The plugin zip's URL, fetched first when not known yet (network: not on the UI thread). */
    public String getPluginFile() {
        if (!isPluginDownloaded()) {
            fetchPluginInfo();
        }
        return PreferenceHelper.getInstance().getString(KEY_PLUGIN + "file", "");
    }

    /** Asks the server for the plugin ({url, file, size}) and keeps it. */
    public void fetchPluginInfo() {
        JSONObject json = HttpHelper.requestJson(ServerUrls.getBaseUrl() + "/v4/gudianbiquge/ttsplugin.html");
        JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data != null) {
            PreferenceHelper.getInstance().putString(KEY_PLUGIN + "url", data.optString("url"));
            PreferenceHelper.getInstance().putString(KEY_PLUGIN + "file", data.optString("file"));
        }
    }

    /** Called as each search starts; nothing in the app keeps a record of searches. */
    public void onSearchStarted() {
    }

    /** A fixed host literal of the code, or the host set for it. */
    public String host(String literal) {
        String host = PreferenceHelper.getInstance().getString(KEY_HOST_OVERRIDE + literal, "");
        return TextUtils.isEmpty(host) ? literal : host;
    }

    public void setHostOverride(String literal, String host) {
        PreferenceHelper.getInstance().putString(KEY_HOST_OVERRIDE + literal, host);
    }
}
