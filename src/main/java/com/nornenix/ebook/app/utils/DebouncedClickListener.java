/*
 * Drops clicks that come too soon after the last accepted click, and passes accepted clicks to the
 * subclass's onDebouncedClick. Each listener keeps its own last-accepted time, but the default
 * interval is one static value shared by every instance.
 */
package com.nornenix.ebook.app.utils;

import android.view.View;

import com.nornenix.ebook.app.R;

import java.util.Calendar;

public abstract class DebouncedClickListener implements View.OnClickListener {
    /**
     * This is static, so calling setClickInterval on any listener changes the default for all
     * listeners.
     */
    public static int clickIntervalMs = 500;
    private long lastClickTime = 0;

    public void setClickInterval(int intervalMs) {
        clickIntervalMs = intervalMs;
    }

    protected abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        int targetInterval;
        if (v.getId() == R.id.book_read_menu_novel_list_bt) {
            targetInterval = clickIntervalMs;
        } else if (v.getId() == R.id.fragment_top_man_more ||
                v.getId() == R.id.fragment_top_woman_more ||
                v.getId() == R.id.edit_select_all_bt ||
                v.getId() == R.id.book_detail_comment_more_layout ||
                v.getId() == R.id.edit_delete_bt ||
                v.getId() == R.id.function_navigation_login ||
                v.getId() == R.id.book_detail_author_book_more_layout) {

            targetInterval = 80;
        } else if (v.getId() == R.id.function_navigation_mode_layout) {
            targetInterval = 200;
        } else {
            targetInterval = clickIntervalMs;
        }

        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Only accepted clicks move lastClickTime. With 500 ms, clicks at 1000, 1400 and 1600 run
        // at 1000 and 1600, and the dropped click at 1400 does not restart the window.
        if (currentTime - lastClickTime > targetInterval) {
            lastClickTime = currentTime;
            onDebouncedClick(v);
        }
    }
}
