/* Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad network; a load shows a plain placeholder and tells the listener as a real load would. */
package com.google.android.gms.ads;

import android.content.Context;

/** A native ad laid out to the given size. */
public class NativeExpressAdView extends PlaceholderAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }
}
