/*
 * Checks the footprint screen. The test first loads book details through BookDetailPresenter,
 * which leaves one Footprint row per book shown. It then enables the footprint ad through AdConfig
 * and builds MyFootprintActivity to check row order, the ad row, row clicks and clearing. The
 * field shown counts showBook callbacks across the read calls, so those calls run one after
 * another within the test.
 */
package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.bookshelf.sync.BookDetailPresenter;
import com.nornenix.ebook.app.bookshelf.view.CommentSimpleView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The books whose detail was read are listed newest first (the ad row second), open their detail, and "clear" deletes them. */
@RunWith(RobolectricTestRunner.class)
public class MyFootprintActivityTest {
    /**
     * Count of showBook callbacks so far. read compares it with the Footprint row count, so the
     * table must start empty for the wait to end.
     */
    private int shown;

    /**
     * Loads one book's detail through a view that only counts showBook, then waits until the count
     * has grown and the Footprint table holds exactly that many rows. For example, read 1002 then
     * read 1001 leaves shown at 2 with two rows.
     */
    private void read(String bookId) throws Exception {
        final int before = shown;
        new BookDetailPresenter(new CommentSimpleView() {
            public void showComments(List<CommentItem> comments) {}
            public void onLoadFailed() {}
            public void showEmpty() {}
            public void showBook(Book book) { shown++; }
            public String getUserId() { return ""; }
        }).loadBook(bookId);
        idleUntil(() -> shown > before && DataSupport.findAll(Footprint.class).size() == shown);
    }

    @Test
    public void listOpenAndClear() throws Exception {
        TestServer.pointAppAt();
        read("1002");
        read("1001");
        // AdConfig is initialised with a throwaway plain Activity and a null second argument, then
        // polled until the footprint ad is on, so the list built next gets its ad row.
        AdConfig.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get(), null);
        idleUntil(() -> AdConfig.getInstance().isFootprintEnabled());
        MyFootprintActivity activity = Robolectric.buildActivity(MyFootprintActivity.class).setup().get();
        RecyclerView rows = ((EasyRecyclerView) activity.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        // Measuring and laying out in a fixed 480 by 1600 box makes the RecyclerView create the
        // child views that getChildCount and getChildAt read.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 1600);
        // Three rows are expected: the last-read book 1001 first, the ad second and 1002 third, so
        // the list runs newest first with the ad inserted at position 1.
        assertEquals(3, rows.getChildCount());
        assertEquals("星河剑尊", ((TextView) rows.getChildAt(0).findViewById(R.id.item_simple_book_name_txt)).getText().toString());
        assertTrue(rows.getChildAt(1) instanceof AdNativeItemView);
        assertEquals("万古丹帝", ((TextView) rows.getChildAt(2).findViewById(R.id.item_simple_book_name_txt)).getText().toString());

        // A click on the ad row starts nothing. A click on row 2 opens the detail for 1002, passed
        // as the book extra.
        rows.getChildAt(1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        rows.getChildAt(2).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", ((Book) detail.getSerializableExtra("book")).getId());

        // The toolbar item with the search button id acts as the clear action on this screen.
        // Confirming it empties both the adapter and the Footprint table.
        shadowOf(activity).clickMenuItem(R.id.search_activity_toolbar_search_bt);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(0, DataSupport.findAll(Footprint.class).size());
    }
}
