/*
 * Saves cookies in private shared preferences as one string set per host, so a session survives
 * restarts. add merges new cookies into what get returns, and both methods lock the same store.
 */
package com.nornenix.ebook.app.net.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookies kept in preferences per host, so a session outlives the process.
 */
public class PersistentCookieStore {
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
    }

    public synchronized void add(HttpUrl url, List<Cookie> cookies) {
        List<Cookie> kept = get(url);
        Set<String> texts = new HashSet<>();
        for (Cookie old : kept) {
            boolean replaced = false;
            for (Cookie cookie : cookies) {
                // A new cookie with the same name and path replaces the kept one: kept sid=1 on /
                // plus incoming sid=2 on / leaves only sid=2.
                replaced |= cookie.name().equals(old.name()) && cookie.path().equals(old.path());
            }
            if (!replaced) {
                texts.add(old.toString());
            }
        }
        for (Cookie cookie : cookies) {
            // An expired incoming cookie is not stored, so one that replaced a kept cookie deletes
            // it.
            if (cookie.expiresAt() > System.currentTimeMillis()) {
                texts.add(cookie.toString());
            }
        }
        // A new set is written; the set that preferences returned is never changed.
        prefs.edit().putStringSet(url.host(), texts).apply();
    }

    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        for (String text : prefs.getStringSet(url.host(), new HashSet<String>())) {
            Cookie cookie = Cookie.parse(url, text);
            // Each string is parsed back against the request URL, and unparsable, expired or
            // non-matching entries are left out.
            if (cookie != null && cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(url)) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }
}
