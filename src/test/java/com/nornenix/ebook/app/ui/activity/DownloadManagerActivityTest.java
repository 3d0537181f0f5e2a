/*
 * Saves book 1001 as collected, starts its download and pauses it at once, then opens the download
 * manager and checks that the row offers "继续". Tapping the one-click button and confirming the
 * dialog downloads the book, after which the row's state, its progress text and the button show
 * completion, and each of the three chapters is cached. Click debouncing is set to zero for the
 * test and put back afterwards.
 */
package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.config.DownloadManager;
import com.nornenix.ebook.app.ui.book.BookChapterManager;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A paused book in the download manager is downloaded by "all" (on mobile data, once confirmed) and its row shows it done. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerActivityTest {

    @After
    public void restoreDebounce() {
        // clickIntervalMs is static, so it is reset after each test to keep this test's zero from
        // leaking into later ones.
        DebouncedClickListener.clickIntervalMs = 500;
    }

    @Test
    public void allDownloadsTheBooksChapters() throws Exception {
        TestServer.pointAppAt();
        // With the interval at zero, taps made straight after one another are not dropped.
        DebouncedClickListener.clickIntervalMs = 0;
        CollectBook book = new CollectBook();
        book.setCollectId("1001");
        book.setName("星河剑尊");
        // The book is saved before the download starts, so it already exists in storage when the
        // manager reads it.
        book.save();
        DownloadManager.getInstance().startDownload(null, "1001", "星河剑尊", null, false, null);
        DownloadManager.getInstance().pauseTask("1001");
        // The wait lasts until the task has left the active map, so the pause is complete before
        // the screen reads the book's state.
        idleUntil(() -> !AppService.activeTasks.containsKey("1001"));

        DownloadManagerActivity activity = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        final RecyclerView rows = ((EasyRecyclerView) activity.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        idleUntil(() -> rows.getChildCount() == 1);
        assertEquals("继续", stateText(rows));

        activity.findViewById(R.id.download_manager_one_click_download_bt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "已完成".equals(stateText(rows)));
        // "3/3" matches the three chapter ids checked as cached below.
        assertEquals("已缓存 3/3 章", ((TextView) rows.getChildAt(0).findViewById(R.id.item_download_manager_progress_txt)).getText().toString());
        assertEquals("全部缓存", ((TextView) activity.findViewById(R.id.download_manager_one_click_download_bt)).getText().toString());
        for (String cid : new String[]{"100101", "100102", "100103"}) {
            assertTrue(cid, BookChapterManager.isChapterCached("1001", cid));
        }
    }

    private static String stateText(RecyclerView rows) {
        // The list is measured and laid out before every read, giving it a 480 by 800 frame so
        // that child 0 exists and shows the row's current text.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return ((TextView) rows.getChildAt(0).findViewById(R.id.item_download_manager_state_bt)).getText().toString();
    }
}
