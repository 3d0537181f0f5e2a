/*
 * Builds a request with the method given at construction (NetClient passes "PUT" or "DELETE"), the
 * params appended to the url's query and the content text as a JSON body.
 */
package com.nornenix.ebook.app.net.builder;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

/**
 * A PUT or DELETE of a JSON text; params go into the query.
 */
public class PutRequestBuilder extends RequestBuilder<PutRequestBuilder> {
    private final String method;
    private String content;

    public PutRequestBuilder(String method) {
        this.method = method;
    }

    public PutRequestBuilder content(String content) {
        this.content = content;
        return this;
    }

    @Override
    public RequestCall build() {
        HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.addQueryParameter(param.getKey(), param.getValue());
        }
        // A body is attached for both methods, DELETE included, since the same body goes to
        // method() whatever the method name.
        RequestBody body = RequestBody.create(PostStringRequestBuilder.JSON, content);
        return new RequestCall(request().url(query.build()).method(method, body).build());
    }
}
