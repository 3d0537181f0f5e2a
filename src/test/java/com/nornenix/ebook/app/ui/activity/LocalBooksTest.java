/*
 * Covers local .txt books in Robolectric. One test fakes the media index with a stub provider and
 * imports a large scanned file, then a small file picked by walking folders. Another adds two
 * files to the shelf, one with a byte-order mark, and pages through each with volume-down until
 * the second heading appears. A third calls loadChapters with a bad count and then again on a
 * thread of its own. The last uploads a book to the Wi-Fi screen's HTTP server and finds it on the
 * shelf. After each test, settle waits for the worker thread, and MediaIndex.paths is static.
 */
package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.config.BookCacheManager;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.bookcity.SmartScanFragment;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.widget.BookContentTextView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;
import com.nornenix.ebook.app.wifi.WifiTransferServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.android.controller.ActivityController;

/** Local books imported, read and sent over Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class LocalBooksTest {
    /**
     * The text has two chapters under the headings "第一章" and "第二章", with CRLF line ends. write
     * repeats it to make larger files.
     */
    private static final String BOOK = "第一章\r\n青石村坐落在苍云山脚下，村里人世代以打猎为生。\r\n第二章\r\n后山深谷常年被雾气笼罩，少年独自走进了山洞。\r\n";

    /**
     * The text is written the given number of times as UTF-8, creating parent folders and
     * truncating any file already there.
     */
    private static File write(File file, String text, int times) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < times; i++) out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** The media index: the paths it holds that end in .txt, newest first as asked. */
    public static class MediaIndex extends ContentProvider {
        /**
         * The list is static, so the provider instance that Robolectric builds reads the same list
         * the test fills.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns.DATA});
            // The cursor has a single DATA column, and each path not ending in .txt is skipped.
            for (String path : paths) if (path.endsWith(".txt")) cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static RecyclerView list(Fragment fragment) {
        return ((EasyRecyclerView) fragment.getView().findViewById(R.id.easy_recyclerview)).getRecyclerView();
    }

    private static void importSelection(ImportFileActivity activity) throws Exception {
        // The sleep waits 10 ms past the debounce interval, so this tap is not dropped after the
        // row tap just before it.
        Thread.sleep(DebouncedClickListener.clickIntervalMs + 10);
        activity.findViewById(R.id.scan_file_import_bt).performClick();
    }

    @Test
    public void scannedAndPickedTxtGoOnTheShelf() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        // There are three candidates: a large and a small file in Download, and a large one inside
        // a folder named after the app's package. The scan is expected to list only the first.
        File big = write(new File(download, "长篇.txt"), BOOK, 8000);
        File small = write(new File(download, "picked/短篇.txt"), BOOK, 1);
        File own = write(new File(download, "com.nornenix.ebook.app/缓存.txt"), BOOK, 8000);
        MediaIndex.paths.add(small.getPath());
        MediaIndex.paths.add(big.getPath());
        MediaIndex.paths.add(own.getPath());
        // The stub is registered under the "media" authority that MediaStore uses, so the scan's
        // queries reach it.
        Robolectric.setupContentProvider(MediaIndex.class, "media");

        ImportFileActivity activity = Robolectric.buildActivity(ImportFileActivity.class).setup().get();
        List<Fragment> tabs = activity.getSupportFragmentManager().getFragments();
        // The order of the fragments is not relied on: the scan tab is chosen by its type, and the
        // picker is the other one.
        Fragment scan = tabs.get(0) instanceof SmartScanFragment ? tabs.get(0) : tabs.get(1);
        Fragment picker = scan == tabs.get(0) ? tabs.get(1) : tabs.get(0);
        scan.getView().findViewById(R.id.scan_book_layout).performClick();
        // only the big file outside the app's own folder
        idleUntil(() -> list(scan).getAdapter().getItemCount() == 1);
        list(scan).findViewHolderForAdapterPosition(0).itemView.performClick();
        importSelection(activity);
        // Books are looked up by the file name without .txt and an empty second argument.
        idleUntil(() -> new CollectRepository().find("长篇", "") != null);
        CollectBook scanned = new CollectRepository().find("长篇", "");
        assertEquals(1, scanned.getFileType());
        // A local book stores its file's absolute path in the icon field, a fact the Wi-Fi test
        // also relies on.
        assertEquals(big.getAbsolutePath(), scanned.getIcon());
        // the scan is kept, and the menu offers to scan again
        Toolbar toolbar = activity.findViewById(R.id.scan_file_actionbar);
        // The menu is rebuilt so that the search item's visibility reflects the kept scan.
        activity.invalidateOptionsMenu();
        idleUntil(() -> toolbar.getMenu().findItem(R.id.search_activity_toolbar_search_bt).isVisible());

        ((ViewPager) activity.findViewById(R.id.scan_file_viewpager)).setCurrentItem(1);
        // the imported book is gone from the folder and the app's own folder is left out: one
        // folder left; a tap walks into it, a tap on a file selects it
        RecyclerView files = list(picker);
        idleUntil(() -> files.getAdapter().getItemCount() == 1 && files.findViewHolderForAdapterPosition(0) != null);
        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        // After the tap into the "picked" folder, the list again holds a single row: the small
        // file.
        idleUntil(() -> files.getAdapter().getItemCount() == 1 && files.findViewHolderForAdapterPosition(0) != null);
        assertEquals("短篇.txt", ((TextView) files.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_file_name_txt)).getText().toString());
        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        importSelection(activity);
        idleUntil(() -> new CollectRepository().find("短篇", "") != null);
        // Once imported, the picked file leaves the list, so it ends up empty.
        assertEquals(0, files.getAdapter().getItemCount());
    }

    private BookChapter currentPage(BookReadActivity reader) {
        RecyclerViewPager pager = reader.findViewById(R.id.book_read_listview);
        // The page is looked up at the pager's current position. It is null until that page has
        // been laid out.
        View page = pager.getLayoutManager().findViewByPosition(pager.getCurrentPosition());
        return page == null ? null : ((BookContentTextView) page.findViewById(R.id.item_read_content_view)).getBookChapter();
    }

    private static String text(BookChapter page) {
        StringBuilder text = new StringBuilder();
        // The trimmed lines are joined, so indents and line breaks do not affect the startsWith
        // checks.
        for (String line : page.getValues()) text.append(line.trim());
        return text.toString();
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void importedTxtReadsByItsHeadings() throws Exception {
        // the second file starts with a UTF-8 byte-order mark
        String[][] inputs = {{"山村", BOOK}, {"带签名", "\uFEFF" + BOOK}};
        for (String[] input : inputs) {
            String name = input[0], content = input[1];
            File file = write(new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".txt"), content, 1);
            // newLocalBook builds the shelf entry from the file, and addToShelf stores it before
            // the reader opens.
            CollectBook book = ImportFileActivity.newLocalBook(file);
            new CollectRepository().addToShelf(RuntimeEnvironment.getApplication(), book);
            BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class,
                    new Intent().putExtra("collectBook", book)).setup().get();
            idleUntil(() -> currentPage(reader) != null && currentPage(reader).getValues() != null);
            assertEquals("第一章", currentPage(reader).getChapterName().trim());
            assertTrue(text(currentPage(reader)), text(currentPage(reader)).startsWith("青石村坐落在苍云山脚下"));
            BookChapter page = currentPage(reader);
            // Volume-down turns one page. Each turn waits for a different page object with its
            // values loaded, and the loop stops once the heading is no longer "第一章".
            while ("第一章".equals(page.getChapterName().trim())) {
                BookChapter before = page;
                reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
                idleUntil(() -> currentPage(reader) != null && currentPage(reader) != before && currentPage(reader).getValues() != null);
                page = currentPage(reader);
            }
            assertEquals("第二章", page.getChapterName().trim());
            // Reaching the second chapter by turning pages is expected to land on its page
            // numbered 1.
            assertEquals(1, page.getReadPage());
            assertTrue(text(page), text(page).startsWith("后山深谷常年被雾气笼罩"));
        }
    }

    /** The reader's page loads (on the one task thread, waiting for the main thread) end here. */
    @After
    public void settle() throws Exception {
        TestServer.idleUntilWorkerDone();
    }

    @Test
    public void failedParseIsTriedAgain() throws Exception {
        File file = write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "重试.txt"), BOOK, 1);
        // the count of chapters written at once is no number: the parse fails while saving
        BookCacheManager.getInstance().loadChapters("retry", file.getPath(), "重试", "");
        // The second call runs on a daemon thread with a 10 s limit, so a hang fails the test
        // instead of stalling it, and a stuck thread does not keep the JVM alive.
        FutureTask<LinkedList<ChapterBean>> again = new FutureTask<>(
                () -> BookCacheManager.getInstance().loadChapters("retry", file.getPath(), "重试", "0"));
        Thread thread = new Thread(again);
        thread.setDaemon(true);
        thread.start();
        LinkedList<ChapterBean> chapters = again.get(10, TimeUnit.SECONDS);
        // its progress events reach the main thread
        shadowOf(Looper.getMainLooper()).idle();
        // BOOK has exactly two headings, so two chapters are expected.
        assertEquals(2, chapters.size());
        assertEquals("第二章", chapters.get(1).getName().trim());
    }

    @Test
    public void wifiUploadGoesOnTheShelf() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // the device's Wi-Fi address is this machine's loopback
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        // Setting the connection info makes the screen build its address from the loopback address
        // set above.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ActivityController<WifiBookActivity> screen = Robolectric.buildActivity(WifiBookActivity.class).setup();
        // The screen shows the URL its server listens on, which is used directly as the base for
        // both requests.
        String address = ((TextView) screen.get().findViewById(R.id.wifi_book_connection_address_txt)).getText().toString();
        OkHttpClient http = new OkHttpClient();
        try (Response page = http.newCall(new Request.Builder().url(address).build()).execute()) {
            // A GET on the root is expected to return a page with a multipart upload form.
            assertTrue(page.body().string().contains("multipart/form-data"));
        }
        // The part is named "file", and its file name without .txt becomes the book's name on the
        // shelf.
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "传来的书.txt",
                RequestBody.create(MediaType.parse("text/plain"), BOOK.getBytes("UTF-8"))).build();
        try (Response sent = http.newCall(new Request.Builder().url(address + "/upload").post(form).build()).execute()) {
            assertEquals(200, sent.code());
        }
        // The book is looked up right after the 200 with no wait, so the test expects the server
        // to have shelved it before answering.
        CollectBook book = new CollectRepository().find("传来的书", "");
        // The stored file must match the uploaded bytes exactly.
        assertEquals(BOOK, new String(Files.readAllBytes(new File(book.getIcon()).toPath()), "UTF-8"));
        // The toast reads the file name followed by the add-to-shelf string.
        idleUntil(() -> ("传来的书.txt" + screen.get().getString(R.string.add_bookshlef_txt)).equals(ShadowToast.getTextOfLatestToast()));
        screen.destroy();
        // Destroying the screen is expected to stop the server.
        assertFalse(WifiTransferServer.isRunning);
    }
}
