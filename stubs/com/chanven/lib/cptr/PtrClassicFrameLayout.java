/* Stand-in for the chanven pull-to-refresh library (com.chanven.lib.cptr): the pull layout with a
 * text header that tells the pull's state and, once a relate object is set, the last update time. */
package com.chanven.lib.cptr;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PtrClassicFrameLayout extends PtrFrameLayout {
    private final TextView headerText;
    private boolean showLastUpdate;
    private long lastUpdate;
    private int lastState;

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        setHeaderView(headerText);
        onStateChanged(STATE_IDLE);
    }

    public void setLastUpdateTimeRelateObject(Object object) {
        showLastUpdate = object != null;
    }

    @Override
    protected void onStateChanged(int state) {
        if (state == STATE_IDLE && lastState == STATE_REFRESHING) {
            lastUpdate = System.currentTimeMillis();
        }
        lastState = state;
        String text = state == STATE_REFRESHING ? "正在刷新…" : state == STATE_RELEASE ? "松开刷新" : "下拉刷新";
        if (showLastUpdate && lastUpdate > 0) {
            text += "\n上次更新 " + DateFormat.format("HH:mm", lastUpdate);
        }
        headerText.setText(text);
    }
}
