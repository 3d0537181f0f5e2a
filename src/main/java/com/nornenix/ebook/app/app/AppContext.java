package com.nornenix.ebook.app.app;

import android.app.Application;

import com.nornenix.ebook.app.ad.SplashAdManager;
import com.nornenix.ebook.app.ad.xuli.XuLiAdManager;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;

/**
 * The application. {@link #getInstance()} is the app-wide context; it starts the HTTP client and
 * the app client.
 */
public class AppContext extends Application {
    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        HttpHelper.initHttpClient(this);
        new SampleApplicationLike(this);
        XuLiAdManager.getInstance().flushPendingReports();
        registerActivityLifecycleCallbacks(new SplashAdManager.ForegroundWatcher());
    }
}
