/*
 * Tests the font screen reached from the reader, on a small w320dp-h200dp screen. The reader is
 * opened on book 1001, and after a wait on its first chapter's state, the intent started by its
 * font button builds ReadFontActivity. The list is read through rows, which lays out the
 * RecyclerView on each call, and button, which reads one row's action label. The first half
 * downloads and selects a font. The second half points the host at an unreachable local port and
 * checks that the list and the choice are still shown.
 */
package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.adapter.FontAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.config.AppSettings;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/** From the reader's menu, the server's fonts are listed, one is downloaded and used (preview, setting, the reader's typeface); offline the stored and default fonts stay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h200dp")
public class ReadFontActivityTest {

    /** The font list, laid out. */
    private static RecyclerView rows(ReadFontActivity activity) {
        // A fixed 480 by 1600 layout makes the adapter bind visible rows. It is redone on every
        // call so that rows changed since the last call are bound again.
        RecyclerView rows = ((EasyRecyclerView) activity.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    /**
     * Returns the text of the action label in the given row. Row 1 shows 下载 before its download
     * and 使用 after it.
     */
    private static String button(ReadFontActivity activity, int row) {
        return ((TextView) rows(activity).getChildAt(row).findViewById(R.id.item_font_download_txt)).getText().toString();
    }

    @Test
    public void downloadAndUseAFont() throws Exception {
        TestServer.pointAppAt();
        Book book = new Book();
        book.setId("1001");
        book.setFirstChapterId("100101");
        BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookReadActivity.class).putExtra("book", book)).setup().get();
        idleUntil(() -> !BookshelfManager.getInstance().isChapterReady(BookshelfManager.getInstance().getChapter("1001", "100101"), false));
        reader.findViewById(R.id.read_menu_font_bt).performClick();
        ActivityController<ReadFontActivity> screen = Robolectric.buildActivity(ReadFontActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
        ReadFontActivity activity = screen.get();
        final FontAdapter fonts = (FontAdapter) rows(activity).getAdapter();
        // Waits until the adapter lists three fonts. Row 1 is the one not yet stored locally.
        idleUntil(() -> fonts.getCount() == 3);
        assertEquals("等宽斜体", fonts.getItem(1).getFontname());
        assertEquals("下载", button(activity, 1));

        // Clicking the label starts the download, and the wait ends when the label changes. The
        // file must then be over 100000 bytes, so an empty or error body fails the test.
        rows(activity).getChildAt(1).findViewById(R.id.item_font_download_txt).performClick();
        idleUntil(() -> "使用".equals(button(activity, 1)));
        ReadFont font = fonts.getItem(1);
        assertTrue(new File(font.getLocalPath()).length() > 100000);

        // Clicking the row itself selects the font: its URL is stored under refresh_read_font_url,
        // and the preview text view gets a typeface other than Typeface.DEFAULT.
        rows(activity).getChildAt(1).performClick();
        assertEquals(font.getUrl(), PreferenceHelper.getInstance().getString("refresh_read_font_url", ""));
        assertNotSame(Typeface.DEFAULT, ((TextView) activity.findViewById(R.id.read_font_textview)).getTypeface());
        // The screen goes through pause, stop and destroy before BookshelfManager's font is read,
        // so anything the screen saves on leaving is in place by then.
        screen.pause().stop().destroy();
        assertEquals(font.getLocalPath(), BookshelfManager.getInstance().getFont());

        AppSettings.getInstance().setHost("http://127.0.0.1:9");
        ReadFontActivity offline = Robolectric.buildActivity(ReadFontActivity.class).setup().get();
        // The main clock is advanced, the test thread sleeps half a second for work off the main
        // thread, and the clock is advanced again so callbacks posted by that work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        FontAdapter kept = (FontAdapter) rows(offline).getAdapter();
        // Offline the same three fonts are still listed with the default first, and row 1 shows
        // its use image, so both the download and the choice were kept.
        assertEquals(3, kept.getCount());
        assertEquals("默认字体", kept.getItem(0).getFontname());
        assertEquals(View.VISIBLE, rows(offline).getChildAt(1).findViewById(R.id.item_font_use_image).getVisibility());
    }
}
