package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.BqAdView;

/** A click on a pager's ad, and the pager turning to another page. */
public interface OnItemSlideOnclickListenner {
    void onClick(BqAdView ad);

    void onSwitch(int position);
}
