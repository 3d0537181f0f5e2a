/*
 * Drives BookSearchActivity as opened by ImmersiveHelper.openSearch. It checks searches through
 * platforms chosen in the drop-down, the history list, hot keywords, select mode and adding a
 * result to the shelf. Each test gets a fresh screen from open, with the click debounce at 0, and
 * restoreDebounce sets it to 500 afterwards. Helpers read results through the EasyRecyclerView's
 * inner RecyclerView and skip rows carrying LIST_AD_ID, so names holds book names only.
 */
package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.adapter.SearchHistoryAdapter;
import com.nornenix.ebook.app.adapter.SearchResultAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.config.AppSettings;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Search on each kind of platform, history, hot keywords, and what a result leads to. */
@RunWith(RobolectricTestRunner.class)
public class BookSearchTest {
    private BookSearchActivity activity;

    @Before
    public void open() throws Exception {
        TestServer.pointAppAt();
        // A zero interval lets the many clicks in a test pass the debounce. The field is static,
        // so restoreDebounce has to set it again.
        DebouncedClickListener.clickIntervalMs = 0;
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ImmersiveHelper.openSearch(home);
        // openSearch starts the screen by intent. Building BookSearchActivity from that recorded
        // intent gives it the same extras.
        start(shadowOf(home).getNextStartedActivity());
    }

    private void start(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(BookSearchActivity.class, intent).setup().get();
        // Waits until the platform name is shown, then for the scheduler's worker below, before
        // any pick or search.
        idleUntil(() -> platformName().getVisibility() == View.VISIBLE);
        // the platform list is filled on the scheduler's worker, which may still be at it
        TestServer.idleUntilWorkerDone();
    }

    @After
    public void restoreDebounce() {
        DebouncedClickListener.clickIntervalMs = 500;
    }

    private TextView platformName() {
        return (TextView) activity.findViewById(R.id.search_platform_spinner);
    }

    private RecyclerView rows() throws Exception {
        RecyclerView list = ((EasyRecyclerView) activity.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        // Waits for at least one laid-out row, so callers can index child 0 directly.
        idleUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private SearchResultAdapter results() throws Exception {
        return (SearchResultAdapter) rows().getAdapter();
    }

    private List<String> names() throws Exception {
        List<String> names = new ArrayList<>();
        // Rows whose id equals BookConstants.LIST_AD_ID are left out, so only book names are
        // compared.
        for (Book b : results().getAllData()) if (!BookConstants.LIST_AD_ID.equals(b.getId())) names.add(b.getName());
        return names;
    }

    /** Picks a platform in the drop-down by its name, once the server's list is in. */
    private void pick(String name) throws Exception {
        RecyclerView[] popup = new RecyclerView[1];
        // Each pass clicks the name to open the popup again and lays it out at 480 by 800. The
        // wait ends once the popup has four rows.
        idleUntil(() -> {
            platformName().performClick();
            RecyclerView list = popup[0] = (RecyclerView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == 4;
        });
        RecyclerView list = popup[0];
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            // Every row whose text matches is clicked. The assertion then checks that the shown
            // name changed to it.
            if (name.equals(row.getText().toString())) row.performClick();
        }
        assertEquals(name, platformName().getText().toString());
    }

    private void search(String keyword) throws Exception {
        EditText input = (EditText) activity.findViewById(R.id.search_input_et);
        input.setText(keyword);
        // Sending IME_ACTION_SEARCH to the field starts the search, as the keyboard's search key
        // would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The result text stays empty until a search answers, so any text marks the search as
        // done.
        idleUntil(() -> ((TextView) activity.findViewById(R.id.search_result_txt)).getText().length() > 0);
    }

    @Test
    public void ownPlatformFindsMatchingBooksOnly() throws Exception {
        pick("站内");
        search("帝");
        // Of the books in the server's data, only one matches this keyword on the own platform.
        assertEquals("[万古丹帝]", names().toString());
    }

    @Test
    public void siteSearchReadsTheResultsPage() throws Exception {
        // Initialising the ad config fills the search host. The test then expects that platform as
        // the one shown, without a pick.
        AdConfig.getInstance().init(activity, null);
        idleUntil(() -> !AppSettings.getInstance().getSearchHost().isEmpty());
        assertEquals("百度", platformName().getText().toString());
        search("凤栖");
        assertEquals("[凤栖梧桐]", names().toString());
        // The result read from the page carries book id 2001 and the description parsed from it.
        assertEquals("2001", results().getItem(0).getId());
        assertEquals("将门孤女沈清辞入宫为女官，步步为营，只为查清父兄战死的真相。", results().getItem(0).getDesc());
    }

    @Test
    public void scrapedPlatformResultGetsItsIdAndOpensDetail() throws Exception {
        pick("追书搜");
        search("墨白");
        assertEquals("[万古丹帝]", names().toString());
        // The tapped result reaches BookDetailActivity with id 1002 in its book extra, so the
        // scraped row was given a site id.
        rows().getChildAt(0).performClick();
        Intent[] detail = new Intent[1];
        // The detail screen may start later than the click, so the next started activity is polled
        // until one appears.
        idleUntil(() -> (detail[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(BookDetailActivity.class.getName(), detail[0].getComponent().getClassName());
        assertEquals("1002", ((Book) detail[0].getSerializableExtra("book")).getId());
    }

    @Test
    public void historyListsKeywordAndClears() throws Exception {
        pick("站内");
        search("星河");
        SearchHistoryAdapter history = (SearchHistoryAdapter) ((RecyclerView) activity.findViewById(R.id.search_history_recycler_view)).getAdapter();
        // After a single search the history holds just that keyword.
        idleUntil(() -> history.getCount() == 1);
        assertEquals("星河", history.getItem(0));
        activity.findViewById(R.id.search_hot_clear_history_txt).performClick();
        // No wait is needed, because the count drops to 0 straight after the click.
        assertEquals(0, history.getCount());
    }

    @Test
    public void hotKeywordsAreTheHotBooksAndSearchOnTap() throws Exception {
        pick("站内");
        ViewGroup hot = (ViewGroup) activity.findViewById(R.id.search_flexbox_layout);
        // Six keyword entries are expected once the hot list has loaded.
        idleUntil(() -> hot.getChildCount() == 6);
        TextView first = (TextView) hot.getChildAt(0).findViewById(R.id.item_search_recommend_name_txt);
        String keyword = first.getText().toString();
        first.performClick();
        idleUntil(() -> ((TextView) activity.findViewById(R.id.search_result_txt)).getText().length() > 0);
        // Tapping an entry searches its text, and the result is exactly that one book, so the
        // entry's text is a book name.
        assertEquals("[" + keyword + "]", names().toString());
    }

    @Test
    public void selectModeReturnsPickedBooks() throws Exception {
        Book chosen = new Book();
        chosen.setId("1001");
        ArrayList<Book> books = new ArrayList<>(Collections.singletonList(chosen));
        // Reopens in select mode with book 1001 passed in the books extra. The list returned later
        // holds only 1002, without the 1001 passed in.
        start(new Intent(activity, BookSearchActivity.class).putExtra("sourceType", "createElement").putExtra("books", books));
        pick("站内");
        search("帝");
        // In select mode a row tap marks the book. The finish button returns the marked books in
        // the books extra.
        rows().getChildAt(0).performClick();
        activity.findViewById(R.id.select_finish_bt).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Book> picked = (List<Book>) shadowOf(activity).getResultIntent().getSerializableExtra("books");
        assertEquals("1002", picked.get(0).getId());
        assertEquals(1, picked.size());
    }

    @Test
    public void resultAddedToShelfIsOnShelf() throws Exception {
        pick("站内");
        search("龙脉");
        // The row's shelf button adds the book to the repository before the click returns.
        rows().getChildAt(0).findViewById(R.id.item_book_shelf_edit_image).performClick();
        assertNotNull(new CollectRepository().findCollectBook("1003"));
        // The idle lets the row's view update before tv_choose is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, rows().getChildAt(0).findViewById(R.id.tv_choose).getVisibility());
    }
}
