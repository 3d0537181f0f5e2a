/*
 * API answer adding no fields to CyanBaseResp's error_code and error_msg.
 */
package com.sohu.cyan.android.sdk.http.response;

public class ScoreResp extends CyanBaseResp {
}
