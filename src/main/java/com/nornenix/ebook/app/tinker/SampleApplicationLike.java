package com.nornenix.ebook.app.tinker;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.sohu.cyan.android.sdk.api.Config;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.xyz.mobads.sdk.AdManager;

/**
 * The app client: app-wide state that screens share (night mode, the last book-list sync, the
 * comment SDK). Created by the Application when the app starts.
 */
public class SampleApplicationLike {
    private static SampleApplicationLike appClient;
    private final Application application;
    /** When my book lists were last synced (ms). */
    public long bookListSyncTime;

    /** The comment service's app credentials (placeholders: the service is answered by a stand-in). */
    private static final String CYAN_APP_ID = "YOUR_CYAN_APP_ID";
    private static final String CYAN_APP_KEY = "YOUR_CYAN_APP_KEY";
    private static final String CYAN_REDIRECT_URL = "http://changyan.sohu.com/oauth/callback";

    public SampleApplicationLike(Application application) {
        this.application = application;
        appClient = this;
        CyanSdk.register(application, CYAN_APP_ID, CYAN_APP_KEY, CYAN_REDIRECT_URL, new Config());
    }

    public CyanSdk getCyanSdk() {
        return CyanSdk.getInstance(application);
    }

    public static SampleApplicationLike getAppClient() {
        return appClient;
    }

    public Application getApplication() {
        return application;
    }

    public boolean isNight() {
        return PreferenceHelper.getInstance().getBoolean("nightMode", false);
    }

    public void setNight(boolean night) {
        PreferenceHelper.getInstance().putBoolean("nightMode", night);
    }

    /** Registers the app with the SWL ad SDK at the ad config's SDK host. */
    public void initSwlAd(String host) {
        AdManager.getInstance().setAppSid(application, host, "YOUR_SWL_APP_ID", "YOUR_SWL_APP_KEY");
    }

    /** Applies the day or night theme to a screen. */
    public void refreshResources(AppCompatActivity activity) {
        activity.getDelegate().setLocalNightMode(isNight()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
