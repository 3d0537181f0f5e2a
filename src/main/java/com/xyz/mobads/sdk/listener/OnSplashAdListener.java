package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.ErrorInfo;

/** What a splash or full-screen ad view reports. */
public interface OnSplashAdListener {
    void onSuccess(String zoneId);

    void onFailure(ErrorInfo error);

    void onAdClick();

    void onAdDismissed();

    void onAdShow();
}
