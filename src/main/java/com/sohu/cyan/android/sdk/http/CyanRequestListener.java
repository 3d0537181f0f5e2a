package com.sohu.cyan.android.sdk.http;

import com.sohu.cyan.android.sdk.exception.CyanException;

/**
 * HttpExcuter calls exactly one of these, on the main thread.
 */
public interface CyanRequestListener<T> {

    /**
     * request failed callback
     * @param ex
     */
    void onRequestFailed(CyanException ex);

    /**
     * request succeeded callback
     * @param data
     */
    void onRequestSucceeded(T data);

}
