package com.sohu.cyan.android.sdk.entity;

/**
 * The app's own user, signed in to the comment service by CyanSdk.setAccountInfo.
 */
public class AccountInfo {
    public String isv_refer_id;
    public String nickname;
    public String img_url;
    public String profile_url;
}
