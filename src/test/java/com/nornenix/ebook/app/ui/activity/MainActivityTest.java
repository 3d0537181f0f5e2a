/*
 * Drives MainActivity under Robolectric against the test server and checks started intents, shelf
 * rows and the CollectRepository after menu and row clicks. Books are put on the local shelf
 * before the activity is built. Asynchronous work is waited out with idleUntil. Because the screen
 * starts a silent shelf sync when it is created, the shelf and cloud tests first wait through
 * synced until the presenter's syncing flag reads false. The tests cover the shelf list, grid and
 * edit-mode delete, the cloud upload, sync and download menus, the day/night switch and the
 * reserved-page menu entry.
 */
package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.widget.DialogTips;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * From the main screen: the bookshelf (list/grid, open a book, edit mode delete), the cloud shelf,
 * the reserved pages, the day/night switch.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void pointAtServer() {
        // Runs before every test so the requests the activity and its presenters make go to the
        // test server.
        TestServer.pointAppAt();
    }

    @Test
    public void shelfListsBooksOpensOneAndDeletesInEditMode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The books are shelved before MainActivity is built, so the list it loads on creation
        // already holds both rows.
        CollectRepository shelf = new CollectRepository();
        shelf.addBook(context, book("1001", "100101"), false);
        shelf.addBook(context, book("1002", "100201"), false);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = main.findViewById(R.id.main_bookshelf_recyclerview);
        // the silent sync names the books from the server, then shows the shelf again
        idleUntil(() -> synced(main) && list.getChildCount() == 2
                && "星河剑尊".equals(((TextView) list.getChildAt(0).findViewById(R.id.item_book_shlef_grid_name)).getText().toString()));

        // Row 0 is book 1001, and clicking it must start the reader with that CollectBook as the
        // collectBook extra. getNextStartedActivity consumes the intent, so later checks only see
        // newer starts.
        list.getChildAt(0).performClick();
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1001", ((CollectBook) read.getSerializableExtra("collectBook")).getCollectId());

        // The layout menu item swaps the list to a GridLayoutManager. The 100 ms idle runs the
        // posted main-looper work before the second row is long-pressed.
        shadowOf(main).clickMenuItem(R.id.main_menu_layout);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // A long press on row 1, book 1002, enters edit mode with that book marked. The delete
        // button then opens an AlertDialog, and its positive button removes the book.
        list.getChildAt(1).performLongClick();
        main.findViewById(R.id.main_delete_bt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // One row is left, the repository no longer finds 1002 and 1001 stays, so the delete only
        // touched the long-pressed book.
        assertEquals(1, list.getChildCount());
        assertNull(shelf.findCollectBook("1002"));
        assertNotNull(shelf.findCollectBook("1001"));
    }

    /** The silent shelf sync that the main screen starts has shown its list. */
    private static boolean synced(MainActivity main) {
        // Reaches the activity's private presenter field and that object's boolean syncing field
        // by reflection, so renaming either field breaks every test that waits through this
        // helper.
        return !ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(main, "presenter"), "syncing");
    }

    @Test
    public void nightSwitchFlipsModeAndShowsTransition() throws Exception {
        // The controller is kept so the activity's current resources can be read again after the
        // switch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.main_menu_night);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SampleApplicationLike.getAppClient().isNight());
        // Only the uiMode night bits are compared. UI_MODE_NIGHT_YES in the activity's
        // configuration shows the resources were updated, not just the app client's flag.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                controller.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        // The transition screen is taken from the application's shadow, not the activity's,
        // because that is where the started intent is recorded.
        Intent transition = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChangeNightModeActivity.class.getName(), transition.getComponent().getClassName());
        ActivityController<ChangeNightModeActivity> screen = Robolectric.buildActivity(ChangeNightModeActivity.class, transition).setup();
        // Window focus is sent explicitly before the clock is moved two seconds, and the
        // transition screen must be finishing by then.
        screen.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void cloudShelfTakesTheReadBooksAndGivesThemBack() throws Exception {
        // Each cloud test logs in its own user name, shelf01 here and shelf02 below.
        TestServer.logInNewUser("shelf01");
        final CollectRepository shelf = new CollectRepository();
        shelf.addBook(RuntimeEnvironment.getApplication(), book("1001", "100101"), false);
        // A read record at chapter 100103, index 2, is saved locally. The upload carries it, and
        // the download later restores it.
        BookshelfManager.getInstance().saveReadRecord("1001", "100103", "第三章", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a sync menu tap is dropped while the silent one runs
        idleUntil(() -> synced(main));

        // The upload ends in a DialogTips. The book is then deleted locally, so only the cloud
        // sync can bring it back.
        shadowOf(main).clickMenuItem(R.id.main_menu_upload);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogTips);
        shelf.deleteBooks(new String[]{"1001"});
        shadowOf(main).clickMenuItem(R.id.main_menu_sync);
        idleUntil(() -> shelf.findCollectBook("1001") != null);
        // Sync brings the book back at its first chapter 100101, not at the saved 100103, so it
        // restores the shelf entry without the reading progress.
        assertEquals("100101", shelf.findCollectBook("1001").getReadChapterId());

        // Download needs a confirm click, after which the book's read chapter becomes the uploaded
        // 100103.
        shadowOf(main).clickMenuItem(R.id.main_menu_download);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "100103".equals(shelf.findCollectBook("1001").getReadChapterId()));
    }

    /** An upload of a shelf that also holds an imported TXT book tells of success: the local book is not a failure. */
    @Test
    public void cloudUploadBesideALocalBookSucceeds() throws Exception {
        TestServer.logInNewUser("shelf02");
        CollectRepository shelf = new CollectRepository();
        shelf.addBook(RuntimeEnvironment.getApplication(), book("1001", "100101"), false);
        BookshelfManager.getInstance().saveReadRecord("1001", "100102", "第二章", 1);
        // The local book is built from a path that is never created, so the upload needs only the
        // shelf row, not the file.
        CollectBook local = ImportFileActivity.newLocalBook(new File("/sdcard/books/山居.txt"));
        local.setReadChapterName("第一章");
        shelf.addToShelf(RuntimeEnvironment.getApplication(), local);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> synced(main));

        shadowOf(main).clickMenuItem(R.id.main_menu_upload);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogTips);
        // The message text must be exactly the upload_progress_success string, so any
        // partial-failure message fails the test.
        assertEquals(main.getString(R.string.upload_progress_success),
                ((ShadowAlertDialog) shadowOf(ShadowDialog.getLatestDialog())).getMessage().toString());
    }

    @Test
    public void menuOpensTheReservedPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_reserved_three);
        assertEquals(ReservedThreeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a minimal Book whose name and image come from the id: id 1001 gives name "book 1001"
     * and image 1001.png. firstChapterId is the chapter that sync shows as the read chapter above.
     */
    private static Book book(String id, String firstChapterId) {
        Book book = new Book();
        book.setId(id);
        book.setName("book " + id);
        book.setImg(id + ".png");
        book.setFirstChapterId(firstChapterId);
        return book;
    }
}
