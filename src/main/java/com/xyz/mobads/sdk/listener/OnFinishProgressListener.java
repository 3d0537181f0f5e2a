package com.xyz.mobads.sdk.listener;

/** The countdown ring ran out, or was tapped to skip. */
public interface OnFinishProgressListener {
    void onFinish();
}
