/*
 * Converts dp and sp to pixels and reads the screen width. dp and width use the app context's
 * display metrics, while sp uses the system metrics.
 */
package com.nornenix.ebook.app.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.nornenix.ebook.app.app.AppContext;

public class DisplayUtils {
    public static float dpToPx(float dp) {
        return dp * AppContext.getInstance().getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth() {
        DisplayMetrics displayMetrics = AppContext.getInstance().getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    public static int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Adds 0.5 before truncating so the result rounds: 130 dp at density 2.75 is 357.5 px, which
     * gives 358.
     */
    public static int dpToPxRounded(float dp) {
        return (int) (dpToPx(dp) + 0.5f);
    }
}
