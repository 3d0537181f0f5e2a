/* Stand-in for the youth banner library (com.youth.banner): the tap on a banner page. */
package com.youth.banner.listener;

public interface OnBannerListener {
    /** position: the page's index in the images given to the banner. */
    void OnBannerClick(int position);
}
