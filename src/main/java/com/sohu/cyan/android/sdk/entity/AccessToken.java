/*
 * Token answer: access_token and expired_in, plus CyanBaseResp's error fields.
 */
package com.sohu.cyan.android.sdk.entity;

import com.sohu.cyan.android.sdk.http.response.CyanBaseResp;

public class AccessToken extends CyanBaseResp {
    public String access_token;
    public long expired_in;
}
