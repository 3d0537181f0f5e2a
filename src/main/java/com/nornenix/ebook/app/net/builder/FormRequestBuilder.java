/*
 * Builds a form-encoded POST: each param becomes a form field in insertion order, on top of the
 * url, tag and headers from RequestBuilder.
 */
package com.nornenix.ebook.app.net.builder;

import java.util.Map;

import okhttp3.FormBody;

/**
 * A form POST of the params.
 */
public class FormRequestBuilder extends RequestBuilder<FormRequestBuilder> {

    @Override
    public RequestCall build() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        return new RequestCall(request().post(form.build()).build());
    }
}
