/*
 * Builds a POST whose body is the text set through content, sent as UTF-8 JSON.
 */
package com.nornenix.ebook.app.net.builder;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A POST of a JSON text.
 */
public class PostStringRequestBuilder extends RequestBuilder<PostStringRequestBuilder> {
    /**
     * Package-visible so that PutRequestBuilder labels its body with the same media type.
     */
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private String content;

    public PostStringRequestBuilder content(String content) {
        this.content = content;
        return this;
    }

    @Override
    public RequestCall build() {
        return new RequestCall(request().post(RequestBody.create(JSON, content)).build());
    }
}
