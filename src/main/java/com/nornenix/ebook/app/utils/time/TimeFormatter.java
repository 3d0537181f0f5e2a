package com.nornenix.ebook.app.utils.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Times as the app shows them.
 */
public class TimeFormatter {
    private static final long RECENT_MS = TimeUnit.HOURS.toMillis(1);

    /** "yyyy-MM-dd HH:mm" of a time in ms. */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
    }

    /** "yyyy-MM-dd HH:mm:ss" of a time in ms. */
    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }

    /** Now, as {@link #format(long)}. */
    public static String formatNow() {
        return format(System.currentTimeMillis());
    }

    /** The clock: "HH:mm". */
    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
    }

    /** Whole days from one time (ms) to another. */
    public static int daysBetween(long from, long to) {
        return (int) ((to - from) / TimeUnit.DAYS.toMillis(1));
    }

    /** Whether a time (ms) lies within the last hour. */
    public static boolean isRecent(long millis) {
        long age = System.currentTimeMillis() - millis;
        return age >= 0 && age < RECENT_MS;
    }
}
