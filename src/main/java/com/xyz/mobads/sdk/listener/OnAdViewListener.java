package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.ErrorInfo;

/** What a banner, insert or text ad view reports. */
public interface OnAdViewListener {
    void onSuccess(String zoneId);

    void onFailure(ErrorInfo error);

    void onAdShow();

    void onAdClose();

    void onAdSwitch(int position);

    void onAdClick();
}
