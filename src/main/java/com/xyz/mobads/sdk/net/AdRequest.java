package com.xyz.mobads.sdk.net;

import com.nornenix.ebook.app.net.manager.HttpHelper;

import org.json.JSONObject;

/**
 * A GET to the ad server, through the app's network layer. Blocking: call it off the main thread.
 */
public class AdRequest {
    /** The answer, or null when the request failed or the body is not a JSON object. */
    public static AdResponse get(String url) {
        JSONObject json = HttpHelper.requestJson(url);
        return json == null ? null : new AdResponse(json);
    }
}
