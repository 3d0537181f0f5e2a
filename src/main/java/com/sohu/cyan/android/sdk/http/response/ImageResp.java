/*
 * An image URL paired with its Bitmap; it carries no error fields.
 */
package com.sohu.cyan.android.sdk.http.response;

import android.graphics.Bitmap;

public class ImageResp {
    public String url;
    public Bitmap bitmap;
}
