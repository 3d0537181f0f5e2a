package com.nornenix.ebook.app.app;

import android.app.Application;

/**
 * The application. {@link #getInstance()} is the app-wide context.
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
    }
}
