/*
 * Holds the ad server's parsed JSON answer, as AdRequest.get builds it, and hands it back
 * unchanged.
 */
package com.xyz.mobads.sdk.net;

import org.json.JSONObject;

/** The ad server's answer: {"ads":[...]}. */
public class AdResponse {
    private final JSONObject json;

    public AdResponse(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
