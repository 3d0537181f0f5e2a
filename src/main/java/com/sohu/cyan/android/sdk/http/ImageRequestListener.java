package com.sohu.cyan.android.sdk.http;

import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.response.ImageResp;

/**
 * ImageDownloader calls exactly one of these per download, from onPostExecute on the main thread.
 */
public interface ImageRequestListener {

    /**
     * request failed callback
     * @param ex
     */
    void onRequestFailed(CyanException ex);

    /**
     * request succeeded callback
     * @param data
     */
    void onRequestSucceeded(ImageResp data);

}
