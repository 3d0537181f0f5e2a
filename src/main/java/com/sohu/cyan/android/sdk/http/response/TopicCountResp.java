/*
 * API answer carrying one count alongside CyanBaseResp's error fields.
 */
package com.sohu.cyan.android.sdk.http.response;

public class TopicCountResp extends CyanBaseResp {
    public int count;
}
