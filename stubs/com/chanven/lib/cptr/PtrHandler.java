/* Stand-in for the chanven pull-to-refresh library (com.chanven.lib.cptr): the callback of a pull. */
package com.chanven.lib.cptr;

import android.view.View;

public interface PtrHandler {

    /** The content was pulled past the threshold, or autoRefresh ran: load, then call refreshComplete. */
    void onRefreshBegin(PtrFrameLayout frame);

    /** Whether a downward pull may start now, e.g. only while the content is at its top. */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);
}
