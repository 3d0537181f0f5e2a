/*
 * Builds a GET by appending each param, in insertion order, as an encoded query parameter to the
 * given url, keeping any query it already has.
 */
package com.nornenix.ebook.app.net.builder;

import java.util.Map;

import okhttp3.HttpUrl;

/**
 * A GET; params go into the query.
 */
public class GetRequestBuilder extends RequestBuilder<GetRequestBuilder> {

    @Override
    public RequestCall build() {
        HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.addQueryParameter(param.getKey(), param.getValue());
        }
        return new RequestCall(request().url(query.build()).get().build());
    }
}
