package com.xyz.mobads.sdk.util;

import com.xyz.mobads.sdk.AdManager;

/** The ad server's paths. */
public class UrlUtils {
    /** The query of a zone's ads, appended to the SDK host: /ad?zoneid=..&appid=... */
    public static String buildAdQuery(String zoneId) {
        return "/ad?zoneid=" + zoneId + "&appid=" + AdManager.getInstance().getAppId();
    }
}
