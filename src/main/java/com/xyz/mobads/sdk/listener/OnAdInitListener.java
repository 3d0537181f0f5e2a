package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.ErrorInfo;

/** Registration of the SDK failed, or an ad was asked for before it. */
public interface OnAdInitListener {
    void onFailure(ErrorInfo error);
}
