/*
 * Colours an activity's window status bar with R.color.app_normal_color on Android 5.0 and later.
 * On earlier versions it does nothing.
 */
package com.nornenix.ebook.app.widget;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import com.nornenix.ebook.app.R;

/**
 * Gives a screen the app's status bar colour.
 */
public class StatusBarHelper {

    public static void apply(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only takes effect while the window draws the system bar
            // backgrounds, so this flag is added first.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.app_normal_color));
        }
    }
}
