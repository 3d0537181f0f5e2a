package com.xyz.mobads.sdk.bean;

/**
 * Why an ad did not load: -100 no id, -10000 SDK not registered, -10002 no ad in the answer.
 */
public class ErrorInfo {
    public final int code;
    public final String msg;

    public ErrorInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
