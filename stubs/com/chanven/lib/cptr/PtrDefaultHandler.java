/* Stand-in for the chanven pull-to-refresh library (com.chanven.lib.cptr): the usual pull check. */
package com.chanven.lib.cptr;

import android.view.View;

public abstract class PtrDefaultHandler implements PtrHandler {

    /** True while the content cannot scroll further up, i.e. it shows its top. */
    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return content == null || !content.canScrollVertically(-1);
    }
}
