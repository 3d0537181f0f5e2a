package com.sohu.cyan.android.sdk.api;

import android.graphics.Color;
import android.view.View;

/**
 * Settings handed to CyanSdk.register: the look of the SDK's views (ui), what a comment may carry
 * (comment) and the sign-in choices (login).
 */
public class Config {
    /**
     * Base URL (e.g. "http://127.0.0.1:8080") that replaces the host of every URL the SDK requests
     * (changyan.sohu.com and the others it names); null keeps the hosts as written.
     */
    public static String host;

    public UiConfig ui = new UiConfig();
    public CommentConfig comment = new CommentConfig();
    public LoginConfig login = new LoginConfig();

    public static String url(String url) {
        return host == null ? url : url.replaceFirst("^https?://[^/]+", host);
    }

    public static class UiConfig {
        public int toolbar_bg = Color.WHITE;
        public int toolbar_border = 0xffdadada;
        public int list_title = 0xff333333;
        public int before_clk = Color.GRAY;
        public int after_clk = 0xffe84c3d;
        public int toolbar_btn = 0xff555555;
        public int edit_cmt_bg = Color.WHITE;
        /** "indent" or "floor" */
        public String style = "floor";
        public String order = "";
        public int depth = 2;
        public int sub_size = 5;
    }

    public static class CommentConfig {
        public boolean showScore;
        public boolean useFace = true;
        public boolean emoji = true;
        public boolean uploadFiles;
        public String anonymous_token;
        public int latestsize = 10;
        public int hotssize = 3;
    }

    public static class LoginConfig {
        public boolean SSOLogin;
        public boolean Custom_oauth_login;
        public boolean QQ;
        public boolean SINA;
        public boolean SOHU;
        /** asset name of the icon of the app's own sign-in button */
        public String SSO_Assets_ICon;
        /** the app's own sign-in screen, started for CyanSdk.OAUTH_RESULT_CODE */
        public Class<?> loginActivityClass;
        public View.OnClickListener QQ_btn_listerner;
        public View.OnClickListener SINA_btn_listerner;
    }
}
