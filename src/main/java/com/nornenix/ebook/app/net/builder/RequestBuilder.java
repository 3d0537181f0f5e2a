/*
 * Base of the request builders: the setters store url, tag, headers and params and return the
 * subclass type B, so a chain keeps the concrete builder's own methods such as content.
 */
package com.nornenix.ebook.app.net.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

/**
 * What the request builders share: url, tag, headers and params; build() gives the call.
 */
public abstract class RequestBuilder<B extends RequestBuilder<B>> {
    protected String url;
    protected Object tag;
    /**
     * LinkedHashMap keeps insertion order, and setting a name again replaces its value, so each
     * header or param name is sent once.
     */
    protected final Map<String, String> headers = new LinkedHashMap<>();
    protected final Map<String, String> params = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public B url(String url) {
        this.url = url;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B tag(Object tag) {
        this.tag = tag;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B addHeader(String name, String value) {
        headers.put(name, value);
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B addParam(String name, String value) {
        params.put(name, value);
        return (B) this;
    }

    /**
     * Each subclass starts from this builder and adds its own method, query and body.
     */
    protected Request.Builder request() {
        return new Request.Builder().url(url).tag(tag).headers(Headers.of(headers));
    }

    public abstract RequestCall build();
}
