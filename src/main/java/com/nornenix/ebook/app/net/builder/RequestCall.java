/*
 * Sends one built request through the shared client: onBefore runs on the calling thread, the
 * answer is parsed on OkHttp's worker thread, and onResponse or onError is posted to the main
 * thread.
 */
package com.nornenix.ebook.app.net.builder;

import android.os.Handler;
import android.os.Looper;

import com.nornenix.ebook.app.net.NetClient;
import com.nornenix.ebook.app.net.callback.ResponseCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One request, sent in the background; its callback runs on the main thread.
 */
public class RequestCall {
    /**
     * Bound to the main looper, so posts land on the main thread whichever thread loads the class.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Request request;

    RequestCall(Request request) {
        this.request = request;
    }

    public <T> void execute(final ResponseCallback<T> callback) {
        callback.onBefore(request, 0);
        NetClient.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, e, 0);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // A non-2xx status becomes an IOException so it reaches onError like a network
                    // failure; a 404 gives "HTTP 404" followed by the url.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + request.url());
                    }
                    // Parsing runs here, off the main thread; the handler is passed so a parser
                    // such as FileCallback can post progress while reading.
                    final T result = callback.parseResponse(response, 0, mainHandler);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, 0);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, e, 0);
                        }
                    });
                } finally {
                    // Closed whether parsing succeeded or threw, releasing the body.
                    response.close();
                }
            }
        });
    }
}
