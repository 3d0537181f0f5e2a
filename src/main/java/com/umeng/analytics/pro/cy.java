package com.umeng.analytics.pro;

/**
 * A named device value; subclasses supply it from {@link #a()}.
 */
public abstract class cy {
    private final String key;

    public cy(String key) {
        this.key = key;
    }

    public abstract String a();
}
