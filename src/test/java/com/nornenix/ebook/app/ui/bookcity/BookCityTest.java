/*
 * Checks the book city screens in Robolectric against the test server: the home feed, the rank
 * overview and rank lists, category pages, book lists and collecting them, ad slots, and the
 * discover web page. Fragments are added to one host AppCompatActivity with show, and activities
 * they start are built from the intents Robolectric records. Views are found by text or tag
 * through the recursive find, and manBooks reduces a screen to the MAN_BOOKS names it shows. Setup
 * points the app at the server, selects the male channel and builds a new host for each test.
 */
package com.nornenix.ebook.app.ui.bookcity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.BookCityMainAdapter;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.ui.activity.BookListCategoryActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookRankListActivity;
import com.nornenix.ebook.app.ui.activity.RankListWeekActivity;
import com.nornenix.ebook.app.ui.activity.TopRankFragment;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The book city against the stand-in server: home feed, ranks, categories, book lists, discover. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BookCityTest {
    /**
     * Holds every fragment the test shows and records the activities they start.
     */
    private AppCompatActivity host;

    @Before
    public void setUp() {
        TestServer.pointAppAt();
        // Every test starts from the same channel; the home-feed test switches it.
        BookshelfManager.getInstance().setMaleSelected(true);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private View show(Fragment fragment) {
        // commitNow runs the transaction synchronously, so the fragment's view exists when the
        // method returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    /** The views under root whose tag (an image's url) or text equals the given one. */
    private static List<View> find(View root, String tagOrText) {
        List<View> found = new ArrayList<>();
        if (tagOrText.equals(root.getTag()) || root instanceof TextView && tagOrText.contentEquals(((TextView) root).getText())) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), tagOrText));
        }
        return found;
    }

    /** Taps the list row that shows the view. */
    private static void tapRow(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
    }

    /** The book city's page at index, made the visible one (it loads then). */
    private View page(int index) throws Exception {
        // Each call adds a new BookCityFragment to the host.
        final View city = show(new BookCityFragment());
        idleUntil(() -> city.findViewById(R.id.fragment_city_main_recyclerview) != null);
        ViewPager pager = city.findViewById(R.id.fragment_city_viewPager);
        pager.setCurrentItem(index);
        // instantiateItem hands back the adapter's fragment for that index, the one the pager made
        // when it switched.
        final Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, index);
        // The pages load only once they are the visible one, so the wait needs both the visible
        // hint and a view.
        idleUntil(() -> page.getUserVisibleHint() && page.getView() != null);
        return page.getView();
    }

    private static final List<String> MAN_BOOKS = Arrays.asList("星河剑尊", "万古丹帝", "龙脉天书", "逆流人生");

    /** The man books that the view shows. */
    private static List<String> manBooks(View root) {
        List<String> shown = new ArrayList<>();
        for (String name : MAN_BOOKS) if (!find(root, name).isEmpty()) shown.add(name);
        return shown;
    }

    /**
     * Keeps the names of the feed's items whose category type equals type, in feed order; every
     * item is cast to Book.
     */
    private static List<String> feed(BookCityMainAdapter adapter, int type) {
        List<String> names = new ArrayList<>();
        for (Object item : adapter.getItems()) {
            if (((Book) item).getCategoryType() == type) names.add(((Book) item).getName());
        }
        return names;
    }

    @Test
    public void homeFeedSectionsBannersAndGender() throws Exception {
        final View root = show(new BookCityFragment());
        idleUntil(() -> root.findViewById(R.id.fragment_city_main_recyclerview) != null);
        RecyclerView list = root.findViewById(R.id.fragment_city_main_recyclerview);
        final BookCityMainAdapter feed = (BookCityMainAdapter) list.getAdapter();
        // Waits until the feed has data and a view tagged with the first banner's image url
        // exists.
        idleUntil(() -> feed.getDataCount() > 0 && !find(root, "banner_501.png").isEmpty());

        // sections by the server's titles: new books, the category tabs, serials, the book list, finished
        List<String> titles = feed(feed, 1);
        assertEquals("[热门新书, 热门连载, 完结好书]", titles.toString());
        assertEquals(1, feed(feed, 4).size());
        assertEquals(1, feed(feed, 5).size());
        assertEquals("重磅推荐", ((TextView) root.findViewById(R.id.item_simple_book_title_title_txt)).getText().toString());
        assertTrue(find(root, "1003.png").size() > 0);

        // a book-list banner opens that list
        find(root, "banner_501.png").get(0).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(BookListDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("501", ((BookElement) intent.getSerializableExtra("bookElement")).getListId());

        // the woman channel reloads the feed with the lady books
        root.findViewById(R.id.fragment_city_tab_woman).performClick();
        assertFalse(BookshelfManager.getInstance().isMaleSelected());
        idleUntil(() -> feed(feed, 2).contains("晚风与你") || feed(feed, 3).contains("晚风与你"));
        idleUntil(() -> !find(root, "banner_502.png").isEmpty());
    }

    @Test
    public void rankOverviewAndMoreRanksOpenTheirLists() throws Exception {
        // Index 2 of the city's pager is the rank overview.
        final View ranks = page(2);
        idleUntil(() -> !find(ranks, "查看更多").isEmpty());
        assertEquals(1, find(ranks, "热门榜").size());
        find(ranks, "查看更多").get(0).performClick();
        Intent week = shadowOf(host).getNextStartedActivity();
        assertEquals(RankListWeekActivity.class.getName(), week.getComponent().getClassName());
        // The three extras are compared as one list: title, category and type.
        assertEquals("[热门榜, man, hot]", Arrays.asList(week.getStringExtra("title"), week.getStringExtra("category"), week.getStringExtra("type")).toString());

        // a rank page that is made visible before its view exists loads once the view is there
        BookCityRankFragment early = new BookCityRankFragment();
        early.setUserVisibleHint(true);
        final View earlyView = show(early);
        idleUntil(() -> !find(earlyView, "查看更多").isEmpty());

        // the weekly tab lists that rank's books (the next page follows once the list's end shows)
        final AppCompatActivity weekly = Robolectric.buildActivity(RankListWeekActivity.class, week).setup().get();
        idleUntil(() -> manBooks(weekly.getWindow().getDecorView()).size() >= 2);
        // The lady book is absent from the man weekly rank.
        assertTrue(find(weekly.getWindow().getDecorView(), "晚风与你").isEmpty());

        // the rank page: a fixed row opens its weekly rank, a "more" rank its paged list
        final View top = show(new TopRankFragment());
        top.findViewById(R.id.fragment_top_woman_new).performClick();
        week = shadowOf(host).getNextStartedActivity();
        assertEquals("[新书榜, lady, new]", Arrays.asList(week.getStringExtra("title"), week.getStringExtra("category"), week.getStringExtra("type")).toString());
        Thread.sleep(100); // the rows' listener takes the "more" row's tap 80 ms after another
        top.findViewById(R.id.fragment_top_man_more).performClick();
        idleUntil(() -> !find(top, "月票榜").isEmpty());
        find(top, "月票榜").get(0).performClick();
        Intent more = shadowOf(host).getNextStartedActivity();
        Classify rank = (Classify) more.getSerializableExtra("Classify");
        // The rank is passed as a Classify whose id is "vote" and whose category type is 19.
        assertEquals("[vote, 19]", Arrays.asList(rank.getId(), rank.getCategoryType()).toString());
        final AppCompatActivity paged = Robolectric.buildActivity(BookRankListActivity.class, more).setup().get();
        idleUntil(() -> manBooks(paged.getWindow().getDecorView()).size() >= 2);
    }

    @Test
    public void categoryPagesLoadOneAfterAnother() throws Exception {
        final View categories = page(1);
        idleUntil(() -> !find(categories, "玄幻").isEmpty() && !find(categories, "古言").isEmpty());
        // tapRow taps the whole row, since the text view itself has no listener.
        tapRow(find(categories, "玄幻").get(0));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(BookListCategoryActivity.class.getName(), intent.getComponent().getClassName());
        // The category screen gets the title and category id 11 as string extras.
        assertEquals("[玄幻, 11]", Arrays.asList(intent.getStringExtra("title"), intent.getStringExtra("categoryId")).toString());

        // the hot tab shows the first page (two books) and, its end in view, the second
        final View screen = Robolectric.buildActivity(BookListCategoryActivity.class, intent).setup().get().getWindow().getDecorView();
        // Three books and the end-of-list text show that the second page was loaded after the
        // first page's two books.
        idleUntil(() -> manBooks(screen).size() == 3 && !find(screen, "没有更多了").isEmpty());
        assertEquals("[星河剑尊, 万古丹帝, 龙脉天书]", manBooks(screen).toString());
    }

    /**
     * params are key, value pairs: ("a", "1", "b", "2") becomes {a=1, b=2}, sent through
     * HttpHelper as a form.
     */
    private static JSONObject post(String url, String... params) {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) form.put(params[i], params[i + 1]);
        return HttpHelper.requestJson(url, form);
    }

    @Test
    public void bookListOpensItsDetailAndIsCollected() throws Exception {
        // Index 3 of the city's pager is the book lists.
        final View lists = page(3);
        idleUntil(() -> !find(lists, "热血玄幻必读").isEmpty() && !find(lists, "完本神作推荐").isEmpty());
        tapRow(find(lists, "热血玄幻必读").get(0));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("501", ((BookElement) intent.getSerializableExtra("bookElement")).getListId());

        final View detail = Robolectric.buildActivity(BookListDetailActivity.class, intent).setup().get().getWindow().getDecorView();
        idleUntil(() -> manBooks(detail).size() == 4);
        // The detail screen's count label matches the four books listed.
        assertEquals("共4本", ((TextView) detail.findViewById(R.id.act_element_detail_book_author_txt)).getText().toString());

        // collecting needs a login: refused before, kept by the server and the app after
        detail.findViewById(R.id.act_booklist_collect_bt).performClick();
        idleUntil(() -> host.getString(R.string.element_detail_failed_txt).equals(ShadowToast.getTextOfLatestToast()));
        // The account is registered and logged in through HttpHelper directly, without the app's
        // login screen, and a status of 1 is required from the login.
        post(ServerUrls.getRegisterUrl(), "action", "newuser", "username", "citytester", "password", "secret1", "repassword", "secret1");
        assertEquals(1, post(ServerUrls.getLoginUrl(), "action", "login", "username", "citytester", "password", "secret1").optInt("status"));
        Thread.sleep(600); // the buttons take taps 500 ms apart
        detail.findViewById(R.id.act_booklist_collect_bt).performClick();
        idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful collect also writes one local BookElement row for list 501 with type
        // my_collect.
        assertEquals(1, DataSupport.where("ListId = ? and type = ?", "501", "my_collect").find(BookElement.class).size());
    }

    @Test
    public void adSlotsShowThroughTheAdLayer() throws Exception {
        // The ad config is loaded before the fragment is shown so that its ad slots find their
        // settings.
        TestServer.loadAdConfig(host);
        final View root = show(new BookCityMainFragment());
        final BookCityMainAdapter feed = (BookCityMainAdapter) ((RecyclerView) root.findViewById(R.id.fragment_city_main_recyclerview)).getAdapter();
        final RecyclerView natives = root.findViewById(R.id.book_detail_native_recyclerView);
        // the home banner slot, the ad row among the sections, the three native slots
        idleUntil(() -> root.findViewById(R.id.adview_layout).getVisibility() == View.VISIBLE && feed(feed, 6).size() == 1
                && natives.getChildCount() == 3 && natives.getChildAt(2) instanceof AdNativeItemView);

        // a category's first page: its ad row after the two books
        Intent intent = new Intent(host, BookListCategoryActivity.class).putExtra("title", "玄幻").putExtra("categoryId", "11");
        final EasyRecyclerView hot = Robolectric.buildActivity(BookListCategoryActivity.class, intent).setup().get().findViewById(R.id.easy_recyclerview);
        // Waits for more than two rows, since the ad row is expected third, after the page's two
        // books.
        idleUntil(() -> hot.getRecyclerView().getChildCount() > 2);
        assertTrue(hot.getRecyclerView().getChildAt(2) instanceof AdNativeItemView);
        assertFalse(hot.getRecyclerView().getChildAt(1) instanceof AdNativeItemView);
    }

    @Test
    public void discoverLoadsThePageOfTheAdConfig() throws Exception {
        // The discover page's address comes from the ad config, so it is loaded first.
        TestServer.loadAdConfig(host);
        View discover = show(new DiscoverFragment());
        assertEquals("发现", ((TextView) discover.findViewById(R.id.fragment_discover_title_txt)).getText().toString());
        String url = shadowOf(((ProgressBarWebView) discover.findViewById(R.id.fragment_discover_webview)).getWebView()).getLastLoadedUrl();
        // The web view loads the server's url followed by /discover/index.html.
        assertEquals(TestServer.url() + "/discover/index.html", url);
        // Fetching the same url shows that it serves the page that names the book list.
        assertTrue(HttpHelper.requestString(url).contains("热血玄幻必读"));
    }
}
