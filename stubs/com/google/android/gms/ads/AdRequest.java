/* Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad network; a load shows a plain placeholder and tells the listener as a real load would. */
package com.google.android.gms.ads;

/** A request for one ad; it carries nothing here. */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
