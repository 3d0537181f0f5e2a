/*
 * API answer carrying a count alongside CyanBaseResp's error fields.
 */
package com.sohu.cyan.android.sdk.http.response;

public class CommentActionResp extends CyanBaseResp {
    public int count;
}
