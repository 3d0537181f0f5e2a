/*
 * Follows a book list from creation to publication through the real screens. Two books go on the
 * shelf from the server's info, are picked in AddBookFromShelfActivity, given an intro and a
 * cover, saved as a draft, reopened by bookListId, published, and found in MyBookListActivity's
 * first tab. The same test then checks the toolbar sync, which is refused after a recent sync and
 * fetches the collected lists once bookListSyncTime is reset. A second test answers every request
 * from a local HttpServer with status 0 and no data, and checks that the stored lists survive.
 */
package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.adapter.CreateBookListAdapter;
import com.nornenix.ebook.app.adapter.ElementBookAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.CreateBookList;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.config.AppSettings;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A list of two shelf books with an intro and a picked cover, kept as a draft, reopened, published, found under my lists; the lists' sync. */
@RunWith(RobolectricTestRunner.class)
public class BookListCreateTest {

    /** The rows of a tab (0 released, 1 drafts, 2 collected), once its view exists. */
    private static RecyclerArrayAdapter<BookElement> tab(ViewPager tabs, int index) {
        // When the tab's fragment has no view yet, an empty ElementBookAdapter is returned, so the
        // waits can poll getCount as 0 without a null check.
        View page = ((FragmentStatePagerAdapter) tabs.getAdapter()).getItem(index).getView();
        return page == null ? new ElementBookAdapter(tabs.getContext(), "")
                : (RecyclerArrayAdapter<BookElement>) ((EasyRecyclerView) page.findViewById(R.id.easy_recyclerview)).getRecyclerView().getAdapter();
    }

    @Test
    public void draftThenPublishThenMyLists() throws Exception {
        TestServer.pointAppAt();
        TestServer.logInNewUser("lister01");
        for (String id : new String[]{"1001", "2001"}) {
            // Each book's info answer becomes a Book that is added to the local shelf. These are
            // the rows picked below at positions 0 and 1.
            new CollectRepository().addBook(null, GsonDataHelper.formBook(HttpHelper.requestJson(ServerUrls.getInfoUrl(id))), false);
        }

        Activity create = Robolectric.buildActivity(CreateBookListActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.create_booklist_title_et)).setText("我的热血书单");
        create.findViewById(R.id.create_booklist_shelf_bt).performClick();
        // The shelf button starts the picker for a result. The test builds the picker from that
        // same intent and feeds its result back by hand with receiveResult.
        ShadowActivity.IntentForResult pickIntent = shadowOf(create).getNextStartedActivityForResult();
        AddBookFromShelfActivity pick = Robolectric.buildActivity(AddBookFromShelfActivity.class, pickIntent.intent).setup().get();
        pick.onItemClick(0);
        pick.onItemClick(1);
        pick.findViewById(R.id.select_finish_bt).performClick();
        shadowOf(create).receiveResult(pickIntent.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        RecyclerView rows = (RecyclerView) create.findViewById(R.id.create_booklist_recyclerview);
        // measure(0, 0) passes UNSPECIFIED for both sides. After the layout at 480 by 800, the
        // RecyclerView has a child for each of the two picked books.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(2, rows.getChildCount());
        ((EditText) rows.getChildAt(0).findViewById(R.id.item_create_element_intro_txt)).setText("剑修少年");
        // a tap on the second book makes its image the list's cover
        rows.getChildAt(1).performClick();
        // The expected cover is the image of row 1, the row that was tapped, read from the adapter
        // after the tap.
        String cover = ((CreateBookListAdapter) rows.getAdapter()).getItem(1).getImg();
        // Sleeping for the debounce interval lets the save click through. A click within
        // clickIntervalMs of the cover tap would be dropped.
        Thread.sleep(DebouncedClickListener.clickIntervalMs);
        create.findViewById(R.id.create_booklist_save_bt).performClick();
        // The screen is finishing straight after the click, with no wait, and the draft row is
        // read right away.
        assertTrue(create.isFinishing());

        CreateBookList draft = DataSupport.findFirst(CreateBookList.class);
        // Opening with bookListId loads the saved draft, which the returned title confirms.
        Activity edit = Robolectric.buildActivity(CreateBookListActivity.class,
                new Intent().putExtra("bookListId", draft.getBookListId())).setup().get();
        assertEquals("我的热血书单", ((EditText) edit.findViewById(R.id.create_booklist_title_et)).getText().toString());
        edit.findViewById(R.id.create_booklist_publish_bt).performClick();
        idleUntil(edit::isFinishing);
        // Publishing removes the draft row and stores the list as a BookElement of type my_release
        // with the chosen cover.
        assertEquals(0, DataSupport.findAll(CreateBookList.class).size());
        List<BookElement> released = DataSupport.where("type = ?", "my_release").find(BookElement.class);
        assertEquals("我的热血书单", released.get(0).getTitle());
        assertEquals(cover, released.get(0).getCover());

        // The intro typed on the first row reaches the server as that book's Description in the
        // list detail.
        JSONObject detail = HttpHelper.requestJson(ServerUrls.getShudanDetailUrl(released.get(0).getListId()));
        assertEquals("剑修少年", detail.getJSONObject("data").getJSONArray("BookList").getJSONObject(0).getString("Description"));
        Activity mine = Robolectric.buildActivity(MyBookListActivity.class).setup().get();
        final ViewPager tabs = mine.findViewById(R.id.activity_my_booklist_viewpager);
        // The pager's adapter may be set after setup, so the wait checks it before asking for a
        // tab.
        idleUntil(() -> tabs.getAdapter() != null && tab(tabs, 0).getCount() == 1);
        assertEquals("我的热血书单", tab(tabs, 0).getItem(0).getTitle());
        // the sync item: refused within five minutes of the last sync, else it fetches the lists anew
        Map<String, String> collect = new HashMap<>();
        // Collects list 501 for this user directly on the server, so a fresh sync has something to
        // put in tab 2.
        collect.put("action", "addcollect");
        collect.put("listid", "501");
        HttpHelper.requestJson(ServerUrls.getUserListUrl2(), collect);
        // bookListSyncTime is recent at this point, so this press gets the refusal toast. Zeroing
        // it below lets the next press fetch.
        shadowOf(mine).clickMenuItem(R.id.search_activity_toolbar_search_bt);
        assertEquals("书单同步超时", ShadowToast.getTextOfLatestToast());
        SampleApplicationLike.getAppClient().bookListSyncTime = 0;
        shadowOf(mine).clickMenuItem(R.id.search_activity_toolbar_search_bt);
        // Tab 2 holds collected lists. The wait ends once list 501 has arrived.
        idleUntil(() -> tab(tabs, 2).getCount() == 1);
        assertEquals("501", tab(tabs, 2).getItem(0).getListId());

        // Logs out and waits until UserManager reports it, so the process is left logged out.
        UserManager.getInstance().logout(Robolectric.buildActivity(Activity.class).setup().get());
        idleUntil(() -> !UserManager.getInstance().isLoggedIn());
    }

    /** Opening my lists when the server refuses without any data (an expired session) keeps the stored lists. */
    @Test
    public void refusedSyncKeepsStoredLists() throws Exception {
        TestServer.pointAppAt();
        // the stand-in refuses with an empty "data"; this server, like an expired session, sends none
        HttpServer expired = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same body: status 0 with an info text and no data field.
        expired.createContext("/", ex -> {
            byte[] body = "{\"status\":0,\"info\":\"请先登录\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        expired.start();
        // The host is set after pointAppAt, so requests from here on go to this server.
        AppSettings.getInstance().setHost("http://127.0.0.1:" + expired.getAddress().getPort());
        BookElement mine = new BookElement();
        mine.setListId("701");
        mine.setTitle("旧书单");
        mine.setCover("1001.png");
        mine.setType("my_release");
        // A saved my_release list that the refused sync must leave in place.
        mine.save();
        try {
            Activity lists = Robolectric.buildActivity(MyBookListActivity.class).setup().get();
            // Waiting for the worker lets the sync finish before the rows are counted. Still
            // having one row means nothing was deleted.
            TestServer.idleUntilWorkerDone();
            assertEquals(1, DataSupport.where("type = ?", "my_release").find(BookElement.class).size());
            final ViewPager tabs = lists.findViewById(R.id.activity_my_booklist_viewpager);
            idleUntil(() -> tabs.getAdapter() != null && tab(tabs, 0).getCount() == 1);
            assertEquals("旧书单", tab(tabs, 0).getItem(0).getTitle());
        } finally {
            // stop(0) closes without waiting for exchanges to finish. It sits in finally, so a
            // failed assertion still releases the port.
            expired.stop(0);
        }
    }
}
