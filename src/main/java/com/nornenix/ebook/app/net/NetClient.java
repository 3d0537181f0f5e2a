/*
 * Holds the one shared OkHttpClient and hands out a fresh request builder per call; each builder's
 * build() gives a RequestCall, and cancelTag stops calls by the tag a builder set.
 */
package com.nornenix.ebook.app.net;

import com.nornenix.ebook.app.net.builder.FormRequestBuilder;
import com.nornenix.ebook.app.net.builder.GetRequestBuilder;
import com.nornenix.ebook.app.net.builder.PostStringRequestBuilder;
import com.nornenix.ebook.app.net.builder.PutRequestBuilder;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * The app's one HTTP client (set up by HttpHelper.initHttpClient when the app starts) and the
 * request builders over it.
 */
public class NetClient {
    private static NetClient instance;
    private final OkHttpClient client;

    private NetClient(OkHttpClient client) {
        this.client = client;
    }

    public static void initClient(OkHttpClient client) {
        instance = new NetClient(client);
    }

    public static NetClient getInstance() {
        // Without an earlier initClient the first caller gets a default OkHttpClient; a later
        // initClient replaces the instance, while calls already enqueued stay on the old client.
        if (instance == null) {
            initClient(new OkHttpClient());
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public static GetRequestBuilder get() {
        return new GetRequestBuilder();
    }

    public static FormRequestBuilder post() {
        return new FormRequestBuilder();
    }

    public static PostStringRequestBuilder postString() {
        return new PostStringRequestBuilder();
    }

    public static PutRequestBuilder put() {
        // PUT and DELETE share one builder class, which sends the method name given here with a
        // JSON body.
        return new PutRequestBuilder("PUT");
    }

    public static PutRequestBuilder delete() {
        return new PutRequestBuilder("DELETE");
    }

    /** Cancels the queued and running calls made with this tag. */
    public void cancelTag(Object tag) {
        // Queued and running calls are searched separately, so a tagged call is cancelled whether
        // it is still waiting or already under way.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
