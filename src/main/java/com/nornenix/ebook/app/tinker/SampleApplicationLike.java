package com.nornenix.ebook.app.tinker;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.xyz.mobads.sdk.AdManager;

/**
 * The app client: app-wide state that screens share (night mode, the last book-list sync).
 * Created by the Application when the app starts.
 */
public class SampleApplicationLike {
    private static SampleApplicationLike appClient;
    private final Application application;
    /** When my book lists were last synced (ms). */
    public long bookListSyncTime;

    public SampleApplicationLike(Application application) {
        this.application = application;
        appClient = this;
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
