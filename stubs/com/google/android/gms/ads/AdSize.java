/* Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad network; a load shows a plain placeholder and tells the listener as a real load would. */
package com.google.android.gms.ads;

/** An ad's size in dp; -1 is the parent's full width or height. */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);
    final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
