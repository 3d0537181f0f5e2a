/*
 * Sets system UI visibility flags for immersive display, stores the reading-immersion preference,
 * detects a navigation bar and debounces launching the search screen. setImmersive checks for a
 * navigation bar once per process and caches the answer in static fields. It then chooses between
 * two flag sets based on contentFits, the stored preference and the bookshelf full-screen mode.
 */
package com.nornenix.ebook.app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.PreferenceHelper;

import java.lang.reflect.Method;
import java.util.Calendar;

public class ImmersiveHelper {

    public static boolean immersive;
    private static long lastSearchTime=0;

    /**
     * Cached result of hasNavigationBar; check_navigation records that it has been computed.
     */
    private static boolean has_navigation;
    private static boolean check_navigation;

    public static void setImmersive(Activity activity, boolean contentFits, boolean isNightTheme){
        if(!check_navigation){
            check_navigation=true;
            has_navigation=hasNavigationBar(activity);
        }
        // Without a navigation bar, the window's current UI flags are left unchanged.
        if(!has_navigation){
            return;
        }
        // Content fills the screen only when contentFits is true and either reading immersion is
        // off or full-screen mode is on.
        boolean fillScreen=contentFits && (!isReadImmersion() || BookshelfManager.getInstance().isFullscreenMode());
        if(fillScreen){
            int uiOptions=0;
            // The night theme leaves out LAYOUT_HIDE_NAVIGATION; both variants then add sticky
            // immersion.
            if(isNightTheme){
                uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }else {
                uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            try {
                activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }catch (Exception e){
                e.printStackTrace();
            }
       }else {
            try {
                // Otherwise the navigation bar itself is hidden, with both immersive modes set.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }catch (Exception e){
                e.printStackTrace();
            }
       }
    }

    public static void openSearch(Context context) {
        long now=Calendar.getInstance().getTimeInMillis();
        // Ignores calls within 1000 ms of the last launch, so two taps 300 ms apart open one
        // search screen.
        if(now-lastSearchTime>1000){
            lastSearchTime=now;
            Intent intent=new Intent(context, BookSearchActivity.class);
            AppNavigator.getInstance().startActivity(context,intent);
        }
    }

    public static void setReadImmersion(boolean add) {
        PreferenceHelper.getInstance().putBoolean("SP_READ_IMMERSION_KEY",add);
    }

    public static boolean isReadImmersion() {
        return PreferenceHelper.getInstance().getBoolean("SP_READ_IMMERSION_KEY",false);
    }

    /**
     * Starts from the framework's config_showNavigationBar resource, then lets the
     * qemu.hw.mainkeys system property override it: "1" means no bar and "0" means a bar. A
     * failure outside the property lookup returns false.
     */
    public static boolean hasNavigationBar(Activity activity) {
        try {
            Resources rs = activity.getResources();
            int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
            boolean hasNavigationBar = false;
            if (id > 0) {
                hasNavigationBar = rs.getBoolean(id);
            }
            try {
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method m = systemPropertiesClass.getMethod("get", String.class);
                String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
                if ("1".equals(navBarOverride)) {
                    hasNavigationBar = false;
                } else if ("0".equals(navBarOverride)) {
                    hasNavigationBar = true;
                }
            } catch (Exception e) {
                // 读取系统属性失败时沿用资源配置的结果
            }
            return hasNavigationBar;

        } catch (Exception e) {
            return false;
        }
    }

}
