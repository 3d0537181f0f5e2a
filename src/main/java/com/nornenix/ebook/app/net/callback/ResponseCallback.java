package com.nornenix.ebook.app.net.callback;

import android.os.Handler;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What a request reports, on the main thread: before it is sent, progress, the parsed answer or
 * the error.
 */
public abstract class ResponseCallback<T> {

    public void onBefore(Request request, int id) {
    }

    public void inProgress(long current, long total, int id) {
    }

    /** Turns the answer into the result, in the background; progress goes through main. */
    public abstract T parseResponse(Response response, int id, Handler main) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
