/*
 * Upload answer carrying the attachment's URL plus base error fields.
 */
package com.sohu.cyan.android.sdk.http.response;

public class AttachementResp extends CyanBaseResp {
    public String url;
}
