package com.sohu.cyan.android.sdk.http.response;

/**
 * Fields every API answer carries; an error_code above 0 fails the request with error_msg.
 */
public class CyanBaseResp {
    public int error_code;
    public String error_msg;
}
