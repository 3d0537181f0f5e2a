package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.BqAdView;

/** The answer of a native (list item) ad request. */
public interface OnNetiveInfoListener {
    void onInfo(BqAdView ad);

    void onFailed();
}
