/*
 * Exercises the reader's menu tools in Robolectric against the test server: chapter jumps and the
 * chapter seek bar, font size and pagination, the more-settings screen, share and error feedback,
 * auto read, caching, source change and read aloud. Each test opens the reader with openReader and
 * then polls currentPage until the chapter it expects has loaded. BookshelfManager is a singleton
 * holding settings and remembered catalogues, so setup releases it, and teardown puts back the
 * font size, full-screen mode and page font before releasing it again. click sleeps past the
 * debounce interval before each tap, so taps on menu buttons one after another are not dropped.
 */
package com.nornenix.ebook.app.ui.book;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.config.DownloadManager;
import com.nornenix.ebook.app.ui.activity.ChangeSourceActivity;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.widget.BookContentTextView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The reader's menu and its tools on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h200dp")
public class ReaderToolsTest {
    /**
     * Set by openReader; currentPage reads it and is null-safe only about the page view, not about
     * this field.
     */
    private BookReadActivity reader;

    @Before
    public void pointAtServer() {
        TestServer.pointAppAt();
        // the chapter rows remembered by an earlier test's reader are not in this test's tables
        BookshelfManager.getInstance().release();
    }

    /** Lets the reader's loads end (its one task thread waits on the main looper), then puts the settings back. */
    @After
    public void restoreSettings() throws Exception {
        TestServer.idleUntilWorkerDone();
        BookshelfManager settings = BookshelfManager.getInstance();
        // Settings changed in a test would otherwise reach the next test through the singleton.
        // applyFont comes after setFontSize, the same order the font test uses before it opens the
        // reader.
        settings.setFontSize(18);
        settings.setFullscreenMode(false);
        PageSizeHolder.getInstance().applyFont("");
        settings.release();
    }

    private BookChapter currentPage() {
        RecyclerViewPager pager = reader.findViewById(R.id.book_read_listview);
        View page = pager.getLayoutManager().findViewByPosition(pager.getCurrentPosition());
        return page == null ? null : ((BookContentTextView) page.findViewById(R.id.item_read_content_view)).getBookChapter();
    }

    /**
     * The name and author are set because share and feedback hand on the book's details. The first
     * chapter id is the book id plus "01".
     */
    private void openReader(String bookId) throws Exception {
        Book book = new Book();
        book.setId(bookId);
        book.setName("星河剑尊");
        book.setAuthor("云中客");
        book.setFirstChapterId(bookId + "01");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReadActivity.class).putExtra("book", book);
        reader = Robolectric.buildActivity(BookReadActivity.class, intent).setup().get();
        idleUntil(() -> currentPage() != null && currentPage().getValues() != null);
    }

    /**
     * DebouncedClickListener drops a tap that comes sooner than its interval after the previous
     * one, so each tap waits the interval plus 10 ms.
     */
    private static void click(Activity activity, int id) throws InterruptedException {
        Thread.sleep(DebouncedClickListener.clickIntervalMs + 10);
        activity.findViewById(id).performClick();
    }

    /**
     * The wait needs the chapter id to match and the lines to be loaded, because the page object
     * can show the new id before its text has arrived.
     */
    private void idleUntilChapter(String chapterId) throws Exception {
        idleUntil(() -> currentPage() != null && chapterId.equals(currentPage().getChapterId()) && currentPage().getValues() != null);
    }

    @Test
    public void menuJumpsToChapters() throws Exception {
        openReader("1001");
        // From the first chapter, 100101, the next-chapter button leads to 100102.
        click(reader, R.id.book_read_menu_next_chapter);
        idleUntilChapter("100102");
        // the chapter bar: dragged to the third chapter and let go
        idleUntil(() -> BookshelfManager.getInstance().hasCatalog("1001"));
        BookReadMenuView menu = reader.findViewById(R.id.read_book_menu_view);
        // locateChapter sets the bar to the chapter's zero-based index in the catalogue, so 100102
        // gives progress 1.
        menu.locateChapter("1001", "100102");
        SeekBar bar = reader.findViewById(R.id.read_menu_chapter_seek);
        assertEquals(1, bar.getProgress());
        bar.setProgress(2);
        // onStopTrackingTouch is called directly on the bar's listener to stand for letting go of
        // the drag at progress 2, the third chapter.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idleUntilChapter("100103");
        assertEquals(1, currentPage().getReadPage());
    }

    /** A page high enough for the chapter in small letters, with or without the bottom banner, and not in large ones. */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void fontSizeChangesThePagination() throws Exception {
        // The large size is set, and the page sizes recomputed, before the reader opens so that
        // the first layout already uses it.
        BookshelfManager.getInstance().setFontSize(34);
        PageSizeHolder.getInstance().applyFont("");
        openReader("1001");
        assertEquals(2, currentPage().getAllPage());
        // Seven taps take the size from 34 to 20, which is 2 per tap: 34 − 7 × 2 = 20.
        for (int i = 0; i < 7; i++) {
            click(reader, R.id.book_read_menu_font_lessen_bt);
        }
        assertEquals(20, BookshelfManager.getInstance().getFontSize());
        // After the reader lays the chapter out again in the smaller font, it fits on one page.
        idleUntil(() -> currentPage() != null && currentPage().getValues() != null && currentPage().getAllPage() == 1);
    }

    @Test
    public void moreSettingsChangeTheReader() throws Exception {
        openReader("1001");
        click(reader, R.id.read_menu_more_set_bt);
        Intent started = shadowOf(reader).getNextStartedActivity();
        BookMoreSetActivity settings = Robolectric.buildActivity(BookMoreSetActivity.class, started).setup().get();
        // Tapping the full-screen row marks its checkbox at once, but the reader's window takes
        // the flag only after the main looper has run.
        click(settings, R.id.activity_fullscreen_layout);
        assertTrue(settings.findViewById(R.id.cb_fullscreen_mode).isSelected());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    /** Share hands the book's name on; error feedback, the book and chapter that failed. */
    @Test
    public void shareAndFeedbackHandTheTextOn() throws Exception {
        openReader("1001");
        click(reader, R.id.view_readmenu_popview_share);
        // Share goes through a chooser, so the send intent with the text sits inside the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("星河剑尊", share.getStringExtra(Intent.EXTRA_TEXT));
        click(reader, R.id.view_readmenu_popview_back_error);
        Intent report = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The error report's text carries the id of the chapter that was open, 100101.
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT), report.getStringExtra(Intent.EXTRA_TEXT).contains("100101"));
    }

    @Test
    public void autoReadTurnsThePages() throws Exception {
        openReader("1001");
        click(reader, R.id.book_read_menu_auto_read_bt);
        // the overlay uncovers the next page, then runs down it and turns again
        idleUntil(() -> currentPage() != null && currentPage().getReadPage() == 2);
        click(reader, R.id.read_menu_auto_fast_bt);
        // The fast setting plus 10 seconds of looper time is meant to carry the reading past the
        // end of the first chapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntilChapter("100102");
        // Auto read is left through its exit button so that it stops before teardown.
        click(reader, R.id.book_read_menu_auto_read_exit);
    }

    @Test
    public void cachingFromTheReaderStoresTheChapters() throws Exception {
        openReader("1003");
        // Book 1003 is not on the shelf before caching, which the last assert depends on.
        assertNull(new CollectRepository().findCollectBook("1003"));
        click(reader, R.id.book_read_menu_cache_bt);
        ShadowDialog.getLatestDialog().findViewById(R.id.pop_book_cache_all_txt).performClick();
        // Waits until the download task for 1003 reaches state 2, after which each of its three
        // chapters must be in the cache.
        idleUntil(() -> DownloadManager.getInstance().tasks.get("1003").getState() == 2);
        for (String cid : new String[]{"100301", "100302", "100303"}) {
            assertTrue(cid, BookChapterManager.isChapterCached("1003", cid));
        }
        // a book not on the shelf joins it
        assertNotNull(new CollectRepository().findCollectBook("1003"));
    }

    @Test
    public void sourceChangeReplacesTheChapterText() throws Exception {
        openReader("1001");
        click(reader, R.id.read_menu_chang_source);
        // Lets 300 ms of main-looper time pass before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ChangeSourceActivity sources = Robolectric.buildActivity(ChangeSourceActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().visible().get();
        RecyclerView list = ((EasyRecyclerView) sources.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        // the chapter's own source, the recommended one, another site
        idleUntil(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(1) != null);
        View recommended = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("推荐源", ((TextView) recommended.findViewById(R.id.item_chapter_source_name_txt)).getText().toString());
        recommended.performClick();
        // After the tap the source screen finishes and the reloaded page's first line comes from
        // the recommended source.
        idleUntil(() -> sources.isFinishing() && currentPage() != null && currentPage().getValues() != null
                && currentPage().getValues().get(0).trim().startsWith("推荐源校对"));
        assertEquals("100101", currentPage().getChapterId());
    }

    /** The latest question dialog, once one is showing that is not the given one; then its confirm button. */
    private static AlertDialog confirmNext(AlertDialog before) throws Exception {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void readAloudSpeaksAPageAndTurnsToTheNext() throws Exception {
        openReader("1001");
        assertEquals(1, currentPage().getReadPage());
        click(reader, R.id.book_read_menu_read_aloud_bt);
        // the plugin is asked for, downloaded and installed; then "read this chapter?"
        AlertDialog download = confirmNext(null);
        // The second confirmation is the question whether to read this chapter aloud.
        confirmNext(download);
        // the page is read at a reading pace, a second at a time
        for (int second = 0; second < 60 && (currentPage() == null || currentPage().getReadPage() == 1); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals("100101", currentPage().getChapterId());
        assertEquals(2, currentPage().getReadPage());
        // The data file in the app's jniLibs directory shows that the plugin was downloaded and
        // installed.
        assertTrue(new File(reader.getDir("jniLibs", 0), "BaiduPlugin/bd_etts_text.dat").isFile());
        // Read aloud is ended through the logout button so that it stops before teardown.
        click(reader, R.id.book_read_menu_readaloud_logout);
    }
}
