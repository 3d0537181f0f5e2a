package com.nornenix.ebook.app.net.manager;

import org.json.JSONObject;

/**
 * The answer of an HttpRequester request: the envelope on success, else its message.
 */
public interface JsonCallback {
    void onSuccess(JSONObject response);

    void onFailure(String message);
}
