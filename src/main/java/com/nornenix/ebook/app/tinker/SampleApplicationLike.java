package com.nornenix.ebook.app.tinker;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import com.nornenix.ebook.app.utils.PreferenceHelper;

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

    /** Applies the day or night theme to a screen. */
    public void refreshResources(AppCompatActivity activity) {
        activity.getDelegate().setLocalNightMode(isNight()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
