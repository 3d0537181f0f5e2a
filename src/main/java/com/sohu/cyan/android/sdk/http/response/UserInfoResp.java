/*
 * A user's id, nickname and image URL with CyanBaseResp's error fields.
 */
package com.sohu.cyan.android.sdk.http.response;

public class UserInfoResp extends CyanBaseResp {
    public long user_id;
    public String nickname;
    public String img_url;
}
