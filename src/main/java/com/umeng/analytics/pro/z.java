/*
 * Reads the device's Settings.Secure "android_id" value through the stored Context's content
 * resolver, returning null when that lookup throws.
 */
package com.umeng.analytics.pro;

import android.content.Context;
import android.provider.Settings;

public class z extends cy {
    private Context a;

    public z(Context context) {
        // The superclass receives the same "android_id" key that a() queries.
        super("android_id");
        this.a = context;
    }

    @Override // com.umeng.analytics.pro.cy
    public String a() {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(this.a.getContentResolver(), "android_id");
            return androidId;
        } catch (Exception e) {
            return androidId;
        }
    }
}
