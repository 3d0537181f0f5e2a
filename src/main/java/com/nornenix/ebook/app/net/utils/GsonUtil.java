/*
 * Holds one shared Gson for the whole process; Gson instances are thread-safe.
 */
package com.nornenix.ebook.app.net.utils;

import com.google.gson.Gson;

/**
 * The app's one Gson.
 */
public class GsonUtil {
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
