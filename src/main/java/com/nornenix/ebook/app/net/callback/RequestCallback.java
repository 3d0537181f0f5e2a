/*
 * Reads the whole response body as one string and uses it as the result.
 */
package com.nornenix.ebook.app.net.callback;

import android.os.Handler;

import okhttp3.Response;

/**
 * Receives the answer as text.
 */
public abstract class RequestCallback extends ResponseCallback<String> {

    @Override
    public String parseResponse(Response response, int id, Handler main) throws Exception {
        // string() consumes and closes the body, so it can be read only once.
        return response.body().string();
    }
}
