/*
 * Drives the book reader end to end in Robolectric against the app's test server: opening it from
 * the detail screen, turning pages with the volume key across a chapter boundary, jumping from the
 * catalogue and from a bookmark, reaching the read-end page, drawing the page footer and showing
 * ads. Each test first points the app at the server, and after it the worker's load is allowed to
 * finish. The shared reader field is set only by openReader, which waits until the first page's
 * lines are loaded, and currentPage and pageForward read that field, so openReader must run before
 * them. A page is identified by the BookChapter object bound to the content view at the pager's
 * current position.
 */
package com.nornenix.ebook.app.ui.book;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.ad.ReadEndAdManager;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookNovelDirActivity;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.time.TimeFormatter;
import com.nornenix.ebook.app.widget.BookContentTextView;
import com.nornenix.ebook.app.widget.BookPageTextView;
import com.nornenix.ebook.app.widget.easyrv.EasyFastScrollRecyclerView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.litepal.crud.DataSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A book from its detail screen read on the stand-in server. The screen is
 * low, so that a chapter takes more than one page (Robolectric's text measure puts a paragraph
 * on one line).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h200dp")
public class ReaderTest {
    /**
     * The activity under test; it is null until openReader runs, and currentPage and pageForward
     * fail before then.
     */
    private BookReadActivity reader;

    @Before
    public void pointAtServer() {
        TestServer.pointAppAt();
    }

    /** A page change leaves a load on the scheduler's worker that waits on the main looper; it ends before the looper is reset. */
    @After
    public void settle() throws Exception {
        TestServer.idleUntilWorkerDone();
    }

    /**
     * Looks up the view the layout manager holds for the pager's current position and returns the
     * BookChapter bound to its content view. It returns null while that position has no laid-out
     * view, which is why every caller polls until the result is non-null.
     */
    private BookChapter currentPage() {
        RecyclerViewPager pager = reader.findViewById(R.id.book_read_listview);
        View page = pager.getLayoutManager().findViewByPosition(pager.getCurrentPosition());
        return page == null ? null : ((BookContentTextView) page.findViewById(R.id.item_read_content_view)).getBookChapter();
    }

    /**
     * Joins the page's lines, each trimmed, with no separator, so a page can be compared with the
     * start of a chapter's first paragraph, or with another page, whatever the line breaks and
     * indentation.
     */
    private String text(BookChapter page) {
        StringBuilder text = new StringBuilder();
        for (String line : page.getValues()) text.append(line.trim());
        return text.toString();
    }

    /**
     * setup takes the activity through create, start and resume, but the chapter arrives
     * asynchronously, so the wait lasts until the first page has its lines.
     */
    private void openReader(Intent intent) throws Exception {
        reader = Robolectric.buildActivity(BookReadActivity.class, intent).setup().get();
        idleUntil(() -> currentPage() != null && currentPage().getValues() != null);
    }

    @Test
    public void detailOpensTheReaderAtTheFirstChapter() throws Exception {
        Book book = new Book();
        book.setId("1001");
        // The detail screen gets only an id and fills in the name from the server, so the wait on
        // the name also shows that the detail request has returned.
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent().putExtra("book", book)).setup().get();
        TextView name = detail.findViewById(R.id.book_detail_name_txt);
        idleUntil(() -> "星河剑尊".equals(name.getText().toString()));
        // Adds the book to the shelf; the repository lookup right after reads the stored name back
        // from the shelf.
        detail.findViewById(R.id.book_detail_add_bt).performClick();
        assertEquals("星河剑尊", new CollectRepository().findCollectBook("1001").getName());
        // The read tap goes through click so that it comes a full debounce interval after the add
        // tap and is not dropped.
        click(detail, R.id.book_detail_read_bt);
        // Robolectric records started activities instead of launching them, so the reader is built
        // here from the recorded intent.
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookReadActivity.class.getName(), started.getComponent().getClassName());
        openReader(started);
        BookChapter page = currentPage();
        assertEquals("第一章 山村少年", page.getChapterName());
        assertEquals(1, page.getReadPage());
        assertTrue(text(page), text(page).startsWith("青石村坐落在苍云山脚下"));
    }

    /**
     * Opens the reader without the detail screen. The first chapter id is the book id plus "01",
     * the same scheme as the server's chapter ids, so "1001" gives "100101".
     */
    private Intent bookIntent(String bookId) {
        Book book = new Book();
        book.setId(bookId);
        book.setName("星河剑尊");
        book.setFirstChapterId(bookId + "01");
        return new Intent(RuntimeEnvironment.getApplication(), BookReadActivity.class).putExtra("book", book);
    }

    /** A tap, after the time that the app lets pass between two taps. */
    private static void click(Activity activity, int id) throws InterruptedException {
        // The extra 10 ms keeps the tap clear of the interval's boundary.
        Thread.sleep(DebouncedClickListener.clickIntervalMs + 10);
        activity.findViewById(id).performClick();
    }

    /** Turns a page with the volume key and waits for the next page to be the current one. */
    private BookChapter pageForward() throws Exception {
        // The previous page is compared by object identity: the wait ends only when a different
        // BookChapter is current and its lines are loaded.
        BookChapter before = currentPage();
        // Calls onKeyDown directly, so the activity's own volume-key handling turns the page
        // without the event going through a window dispatch.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idleUntil(() -> currentPage() != null && currentPage() != before && currentPage().getValues() != null);
        return currentPage();
    }

    @Test
    public void pagingForwardCrossesIntoTheNextChapter() throws Exception {
        Intent intent = bookIntent("1001");
        // Putting the book on the shelf first gives the reader a CollectBook to write progress
        // into, which is checked at the end.
        new CollectRepository().addBook(RuntimeEnvironment.getApplication(), (Book) intent.getSerializableExtra("book"), false);
        openReader(intent);
        BookChapter page = currentPage();
        // The page count comes from the low screen set in the class's qualifiers, and the assert
        // ensures the loop below turns pages inside the chapter before crossing.
        int pages = page.getAllPage();
        assertTrue(pages > 1);
        // With pages = 3, the loop turns twice and sees pages 2 and 3 of 100101; the turn after
        // the loop lands on page 1 of 100102.
        for (int i = 1; i < pages; i++) {
            page = pageForward();
            assertEquals(i + 1, page.getReadPage());
            assertEquals("100101", page.getChapterId());
        }
        page = pageForward();
        assertEquals("第二章 古洞残剑", page.getChapterName());
        assertEquals(1, page.getReadPage());
        assertTrue(text(page), text(page).startsWith("后山深谷常年被雾气笼罩"));
        // the shelf's progress, and a footprint
        CollectBook shelf = new CollectRepository().findCollectBook("1001");
        assertEquals("100102", shelf.getReadChapterId());
        assertEquals(1, shelf.getReadPage());
        assertEquals("星河剑尊", DataSupport.where("novelId = ?", "1001").findFirst(Footprint.class).getName());
    }

    @Test
    public void catalogueJumpsToAChapter() throws Exception {
        Book book = new Book();
        book.setId("1002");
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent().putExtra("book", book)).setup().get();
        // Waits only for a non-empty name, since this test does not check the detail data itself.
        idleUntil(() -> !TextUtils.isEmpty(((TextView) detail.findViewById(R.id.book_detail_name_txt)).getText()));
        detail.findViewById(R.id.book_detail_dir_bt).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        BookNovelDirActivity dirs = Robolectric.buildActivity(BookNovelDirActivity.class, started).setup().get();
        RecyclerView list = ((EasyRecyclerView) dirs.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        // a volume title and three chapters; the last row is the third chapter
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // Only rows that are laid out have view holders, so the list is scrolled to row 3 before
        // its holder is looked up.
        list.scrollToPosition(3);
        idleUntil(() -> list.findViewHolderForAdapterPosition(3) != null);
        View chapter = list.findViewHolderForAdapterPosition(3).itemView;
        assertTrue(((TextView) chapter.findViewById(R.id.item_novel_chapter_name)).getText().toString().startsWith("第三章"));
        // Tapping the row starts the reader at that chapter. The expected id 100203 is book 1002
        // followed by chapter 03.
        chapter.performClick();
        openReader(shadowOf(dirs).getNextStartedActivity());
        assertEquals("100203", currentPage().getChapterId());
        assertEquals(1, currentPage().getReadPage());
        assertTrue(currentPage().getChapterName().startsWith("第三章"));
    }

    /** The catalogue's jump button scrolls a catalogue longer than the screen down to its last chapter. */
    @Test
    public void catalogueJumpsToTheBottom() throws Exception {
        Book book = new Book();
        book.setId("1001");
        book.setName("星河剑尊");
        // The catalogue is built straight from a book intent and needs no detail screen.
        BookNovelDirActivity dirs = Robolectric.buildActivity(BookNovelDirActivity.class,
                new Intent().putExtra("book", book)).setup().get();
        RecyclerView list = ((EasyRecyclerView) dirs.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // two volume titles and three chapters, more rows than the screen shows
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5 && list.getChildCount() > 0);
        // Before the tap the last visible row is above index 4, the last row, which shows that the
        // list is longer than the screen.
        assertTrue(rows.findLastVisibleItemPosition() < 4);
        click(dirs, R.id.novel_dirs_actionbar_collection);
        // idleFor moves the paused main looper's clock forward 100 ms, so work the button posted
        // with a delay has run before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(4, rows.findLastVisibleItemPosition());
    }

    @Test
    public void bookmarkIsListedAndJumpsBack() throws Exception {
        openReader(bookIntent("1001"));
        // The bookmark is put on the page reached by the first turn, and that page is kept so its
        // number and text can be compared after the jump.
        BookChapter marked = pageForward();
        click(reader, R.id.view_readmenu_popview_add_bookmark);
        pageForward();
        pageForward();
        // The assert shows that the two further turns left the marked chapter.
        assertEquals("100102", currentPage().getChapterId());
        // The list button opens the catalogue drawer inside the reader, and the bookmark tab is
        // selected in it.
        click(reader, R.id.book_read_menu_novel_list_bt);
        reader.findViewById(R.id.novel_dirs_tab_bookmark_layout).performClick();
        ViewPager tabs = reader.findViewById(R.id.novel_dirs_view_pager);
        // the drawer slides open as frames are drawn
        drawUntil(reader, () -> marks(tabs) != null && marks(tabs).getChildCount() == 1);
        View mark = marks(tabs).getChildAt(0);
        assertEquals("第一章 山村少年", ((TextView) mark.findViewById(R.id.item_bookmark_list_title_txt)).getText().toString());
        TextView tab = reader.findViewById(R.id.novel_dirs_tab_bookmark_layout);
        // The tab's label is the bookmark string followed by the count, so one bookmark gives that
        // string with "1" appended.
        idleUntil(() -> (reader.getString(R.string.book_mark_txt) + 1).equals(tab.getText().toString()));
        mark.performClick();
        // The jump is complete only when both the chapter id and the page number match the marked
        // page, and the text is then compared to be sure it is the same page.
        idleUntil(() -> "100101".equals(currentPage().getChapterId()) && currentPage().getReadPage() == marked.getReadPage());
        assertEquals(text(marked), text(currentPage()));
    }

    /**
     * Walks the drawer pager's page views and returns the inner RecyclerView of the first
     * EasyRecyclerView that is not an EasyFastScrollRecyclerView, which the test takes to be the
     * bookmark list. It returns null while no such page view exists yet, so callers poll.
     */
    private static RecyclerView marks(ViewPager tabs) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View list = tabs.getChildAt(i).findViewById(R.id.easy_recyclerview);
            if (list instanceof EasyRecyclerView && !(list instanceof EasyFastScrollRecyclerView)) {
                return ((EasyRecyclerView) list).getRecyclerView();
            }
        }
        return null;
    }

    @Test
    public void endOfTheLastChapterOpensTheReadEndPage() throws Exception {
        // The type and readChapterId extras open the reader directly at the third chapter, the
        // book's last one.
        openReader(bookIntent("1001").putExtra("type", "detail_new_chapter").putExtra("readChapterId", "100103"));
        assertEquals("100103", currentPage().getChapterId());
        // Turns until readPage equals allPage, so the reader stands on the last page of the last
        // chapter.
        while (currentPage().getReadPage() < currentPage().getAllPage()) {
            pageForward();
        }
        // One more press past the last page starts the read-end activity instead of turning a
        // page.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Intent end = shadowOf(reader).getNextStartedActivity();
        assertEquals(BookReadEndActivity.class.getName(), end.getComponent().getClassName());
        BookReadEndActivity endPage = Robolectric.buildActivity(BookReadEndActivity.class, end).setup().get();
        RecyclerView grid = ((EasyRecyclerView) endPage.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        // Waits until the grid holds more than one item, meaning the recommended list has been
        // filled in.
        idleUntil(() -> grid.getAdapter().getItemCount() > 1);
        assertEquals(View.VISIBLE, endPage.findViewById(R.id.booklist_layout).getVisibility());

        // a read-end page that is closed before its list arrives fills nothing in
        List<Runnable> held = new ArrayList<>();
        // overrideExecutor collects the AsyncTask bodies instead of running them, so the second
        // page's load cannot finish before that page is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<BookReadEndActivity> closed = Robolectric.buildActivity(BookReadEndActivity.class, end).setup();
        RecyclerView closedGrid = ((EasyRecyclerView) closed.get().findViewById(R.id.easy_recyclerview)).getRecyclerView();
        // The item count before any load result arrives, which must not change afterwards.
        int shown = closedGrid.getAdapter().getItemCount();
        closed.get().finish();
        closed.pause().stop().destroy();
        // The held tasks run only after destroy, and idle then delivers their results on the main
        // looper to an activity that is already gone.
        for (Runnable task : held) task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, closedGrid.getAdapter().getItemCount());
    }

    @Test
    public void footerShowsTheTimeAndTheBattery() throws Exception {
        openReader(bookIntent("1001"));
        // A level of 21 out of a scale of 50 is 21 × 100 / 50 = 42 percent, the figure the fill
        // check below uses.
        reader.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerViewPager pager = reader.findViewById(R.id.book_read_listview);
        BookPageTextView footer = pager.getLayoutManager().findViewByPosition(pager.getCurrentPosition())
                .findViewById(R.id.book_read_slide_page_txt);
        final List<String> texts = new ArrayList<>();
        final List<Rect> rects = new ArrayList<>();
        // This Canvas records instead of painting: each drawText string, and a copy of each Rect
        // given to drawRect, so later changes to the same Rect object do not alter the record.
        footer.draw(new Canvas(Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawRect(Rect rect, Paint paint) {
                rects.add(new Rect(rect));
            }
        });
        assertTrue(texts.toString(), texts.contains(TimeFormatter.getCurrentTime()));
        String pages = String.valueOf(currentPage().getAllPage());
        // The page label is the string resource formatted with the current page "1" and the
        // chapter's page count.
        assertTrue(texts.toString(), texts.contains(reader.getString(R.string.book_read_page_txt, "1", pages)));
        // the battery's fill (inside a 20dp outline) is 42% of its room
        Rect fill = rects.get(5);
        assertEquals(footer.getPaddingLeft() + 42 * (DisplayUtils.dpToPxRounded(20) - 4) / 100, fill.right);
    }

    /** Runs the main looper, drawing the screen each time (Robolectric draws no frames by itself). */
    private static void drawUntil(Activity activity, Callable<Boolean> condition) throws Exception {
        // One canvas is reused for every frame, and the condition is checked right after each
        // draw, so it sees the state that draw produced.
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 270, Bitmap.Config.ARGB_8888));
        idleUntil(() -> {
            activity.getWindow().getDecorView().draw(frame);
            return condition.call();
        });
    }

    /** The ads in the reader: the bottom banner and the read-end ads (the chapter ads: AdLayerTest). */
    @Test
    public void readerAndReadEndAdsShow() throws Exception {
        // A plain Activity serves only as the context for loading the ad config, which has to
        // happen before the reader creates its ad views.
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        TestServer.loadAdConfig(start);
        openReader(bookIntent("1001"));
        ViewGroup banner = reader.findViewById(R.id.adview_layout).findViewById(R.id.view_shelf_adview_layout);
        idleUntil(() -> banner.getChildCount() == 1);
        // The read-end page is built without an intent, since this test checks only its banner and
        // grid.
        BookReadEndActivity end = Robolectric.buildActivity(BookReadEndActivity.class).setup().get();
        ViewGroup endBanner = end.findViewById(R.id.adview_layout).findViewById(R.id.view_shelf_adview_layout);
        RecyclerView grid = ((EasyRecyclerView) end.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        drawUntil(end, () -> endBanner.getChildCount() == 1 && grid.getAdapter().getItemCount() > 2);
        // the header, then the first book and the cover ad
        assertEquals(2, grid.getAdapter().getItemViewType(2));
        // ReadEndAdManager is a singleton, so it is reset to keep this test's ad state out of
        // later tests.
        ReadEndAdManager.getInstance().reset();
    }
}
