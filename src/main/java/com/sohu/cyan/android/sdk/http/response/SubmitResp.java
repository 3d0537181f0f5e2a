/*
 * API answer carrying an id alongside CyanBaseResp's error fields.
 */
package com.sohu.cyan.android.sdk.http.response;

public class SubmitResp extends CyanBaseResp {
    public long id;
}
