/*
 * Builds the end-of-book screen: a three-column grid of recommended books under a header that
 * holds a banner ad slot, a featured book-list card and navigation buttons, with an optional
 * footer of native ad cells. onCreate picks a night or day layout from stored preferences, then
 * wires the views, builds the adapter (which also starts the background recommendation request)
 * and sets up the banner. The request fills the header card and the grid on the main thread, then
 * asks ReadEndAdManager to show its ad. onResume, onPause and onDestroy pass lifecycle changes on
 * to the ad adapters and the banner, and the volume keys are consumed here, with volume-up closing
 * the page.
 */
package com.nornenix.ebook.app.ui.book;

import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.BannerAdManager;
import com.nornenix.ebook.app.ad.ReadEndAdManager;
import com.nornenix.ebook.app.adapter.BookGridAdapter;
import com.nornenix.ebook.app.adapter.NativeAdListAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.config.AppActions;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 阅读结束页
 */
public class BookReadEndActivity extends BaseRVActivity<Book> implements RecyclerArrayAdapter.OnItemClickListener {

    private EasyRecyclerView recyclerView;
    private BookGridAdapter adapter;
    /**
     * Inflated once in initViews and returned unchanged by the header ItemView; the book-list and
     * ad views below are looked up inside it, so initViews must run before setupAdapter and
     * loadNativeAd.
     */
    private View headerView;

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    private LinearLayout booklistLayout;

    private TextView booklistName;

    private ImageView booklistImage;

    private TextView booklistDesc;

    /**
     * Banner container inside the header view; it is made visible only when the banner setup in
     * loadNativeAd succeeds, and adListener hides it again.
     */
    private View adLayout;
    private BannerAdManager nativeAd;

    /**
     * Acts only on close events whose source is 41: it hides the banner container, sets AdConfig's
     * bannerReadOverClosed flag and destroys the banner manager. Any other source is ignored.
     */
    private AdConfig.CloseListener adListener = new AdConfig.CloseListener() {
        @Override
        public void onClose(int from) {
            switch (from) {
                case 41:
                    adLayout.setVisibility(View.GONE);
                    AdConfig.getInstance().bannerReadOverClosed = true;
                    if (nativeAd != null) {
                        nativeAd.destroy();
                    }
                    break;
            }
        }
    };

    /**
     * Shared by the toolbar buttons and the header's recommend button, and dispatches on the
     * clicked view's id.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.read_end_back:
                    finish();
                    break;
                case R.id.read_end_search:
                    ImmersiveHelper.openSearch((Context) BookReadEndActivity.this);
                    break;
                case R.id.book_readend_to_bookshelf_bt:
                    // The shelf and city routes differ only in the type extra, 1001 or 1002,
                    // passed to MainActivity.
                    Intent intent = new Intent(BookReadEndActivity.this, MainActivity.class);
                    intent.putExtra("type", 1001);
                    startActivity(intent);
                    finish();
                    // finish() only schedules the close, so the shelf refresh event is still
                    // posted after it.
                    refreshBookshelf();
                    break;
                case R.id.book_readend_to_bookcity_bt:
                    Intent intent1 = new Intent(BookReadEndActivity.this, MainActivity.class);
                    intent1.putExtra("type", 1002);
                    startActivity(intent1);
                    finish();
                    refreshBookshelf();
                    break;
                case R.id.read_end_recomment:
                    String title = ResourceUtils.getString(BookReadEndActivity.this,R.string.rank_category_recommend);
                    // The rank list key defaults to "man" and switches to "lady" when the shelf
                    // manager reports that the male option is not selected.
                    String type = "man";
                    if (!BookshelfManager.getInstance().isMaleSelected()) {
                        type = "lady";
                    }
                    AppActions.openRankListWeek(BookReadEndActivity.this, title, type, "commend");
                    break;
            }
        }
    };

    private RecyclerView nativeRecyclerView;
    private NativeAdListAdapter nativeAdAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Either night mode or the eye-shield preference forces the night theme. The local night
        // mode is set before super.onCreate and before the matching night or day layout is
        // inflated.
        boolean nightMode = PreferenceHelper.getInstance().getBoolean("nightMode", false);
        boolean skin = PreferenceHelper.getInstance().getBoolean("SP_BOOK_EYESHIELD_KEY", false);
        if (nightMode || skin) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_book_readend_night);
        } else {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_book_readend);
        }
        // Order matters: initViews fills recyclerView and the header fields that setupAdapter and
        // loadNativeAd then use.
        initViews();
        setupAdapter();

        loadNativeAd();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.easy_recyclerview);
        recyclerView.setAutoAddItem(false);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));

        // Inflated without a parent and handed back as is from the header ItemView, so the same
        // view is reused and nothing is rebound.
        headerView = View.inflate(this, R.layout.include_read_end_header_view, null);
        adLayout = headerView.findViewById(R.id.adview_layout);
        booklistLayout = headerView.findViewById(R.id.booklist_layout);
        booklistName = headerView.findViewById(R.id.item_book_city_blist_name);
        booklistImage = headerView.findViewById(R.id.item_book_city_blist_image);
        booklistDesc = headerView.findViewById(R.id.item_book_city_blist_desc);

        findViewById(R.id.read_end_back).setOnClickListener(clickListener);
        findViewById(R.id.read_end_search).setOnClickListener(clickListener);
        findViewById(R.id.book_readend_to_bookshelf_bt).setOnClickListener(clickListener);
        findViewById(R.id.book_readend_to_bookcity_bt).setOnClickListener(clickListener);
        // The recommend button lives in the header view, not the activity layout, so it is found
        // there.
        headerView.findViewById(R.id.read_end_recomment).setOnClickListener(clickListener);
    }

    /**
     * placeholderBook is prepared before loadBookList because onPostExecute reads it. The header
     * and footer are added in the same main-thread call, so they are in place before
     * onPostExecute, which also runs on the main thread, can add books.
     */
    private void setupAdapter() {
        adapter = new BookGridAdapter(this);
        // 书籍列表中插入的广告位
        if (AdConfig.getInstance().isCoverLastEnabled()) {
            // A Book carrying only the cover ad id stands in for an ad cell; onPostExecute inserts
            // it into the list and onItemClick recognises it by identity.
            placeholderBook = new Book();
            placeholderBook.setId(BookConstants.COVER_LAST_AD_ID);
        }
        initAdapter(recyclerView, adapter, false, false);
        loadBookList();

        adapter.addHeader(new RecyclerArrayAdapter.ItemView() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return headerView;
            }

            @Override
            public void onBindView(View headerView) {
            }
        });
        addNativeAds();
        adapter.setOnItemClickListener(this);
    }

    /**
     * Builds a vertical list of up to three native ad cells, each a Book holding only its slot id,
     * and adds it as a grid footer only when at least one slot is enabled. With no slot enabled,
     * the inflated view is discarded and no footer is added.
     */
    private void addNativeAds() {
        final View adListView = View.inflate(this, R.layout.include_native_adlist_layout, null);
        nativeRecyclerView = adListView.findViewById(R.id.include_native_recyclerView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 10 dp side margins are converted to rounded pixels for the screen density.
        layoutParams.leftMargin = DisplayUtils.dpToPxRounded(10.0F);
        layoutParams.rightMargin = DisplayUtils.dpToPxRounded(10.0F);
        nativeRecyclerView.setLayoutParams(layoutParams);

        nativeRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        nativeRecyclerView.setHasFixedSize(true);

        nativeAdAdapter = new NativeAdListAdapter(this);
        // 原生广告位
        if (AdConfig.getInstance().isBinfoLast1Enabled()) {
            Book item1 = new Book();
            item1.setId(BookConstants.BINFO_LAST1_AD_ID);
            nativeAdAdapter.add(item1);
        }
        // 原生广告位
        if (AdConfig.getInstance().isBinfoLast2Enabled()) {
            Book item2 = new Book();
            item2.setId(BookConstants.BINFO_LAST2_AD_ID);
            nativeAdAdapter.add(item2);
        }
        // 原生广告位
        if (AdConfig.getInstance().isBinfoLast3Enabled()) {
            Book item3 = new Book();
            item3.setId(BookConstants.BINFO_LAST3_AD_ID);
            nativeAdAdapter.add(item3);
        }

        if (nativeAdAdapter.getCount() > 0) {
            nativeRecyclerView.setAdapter(nativeAdAdapter);
            adapter.addFooter(new RecyclerArrayAdapter.ItemView() {
                @Override
                public View onCreateView(ViewGroup parent) {
                    return adListView;
                }

                @Override
                public void onBindView(View footerView) {
                }
            });
        }
    }

    /**
     * Stays null when the cover ad is disabled; both the insertion in onPostExecute and the
     * identity check in onItemClick depend on that.
     */
    private Book placeholderBook;

    /**
     * Fetches recommendations on the thread pool executor. The response's data array is read by
     * position: element 0 may hold a BookList object for the header card, and element 1 holds the
     * Books array that is converted into the grid list. A null response, a missing element or an
     * exception gives null books, so the grid stays empty.
     */
    private void loadBookList() {
        new AsyncTask<Void, Void, List<Book>>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that
            // order and makes the write visible to the main thread.
            private JSONObject bookList;

            @Override
            protected List<Book> doInBackground(Void... v) {
                try {
                    JSONObject o = HttpHelper.requestJson(ServerUrls.getRecommendUrl(), true, true);
                    if (o == null) {
                        return null;
                    }
                    JSONArray array = o.optJSONArray("data");
                    if (array != null && array.length() > 0) {
                        JSONObject object = array.optJSONObject(0);
                        if (object != null) {
                            bookList = object.optJSONObject("BookList");
                        }
                        // On a one-element array optJSONObject(1) returns null, so the task falls
                        // through to return null books.
                        object = array.optJSONObject(1);
                        if (object != null) {
                            return GsonDataHelper.formClassListToBook(object.optJSONArray("Books"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            // Each part is guarded separately, so a bad card does not block the grid. The read-end
            // ad is shown after every load, whether it succeeded or not, unless the page has been
            // closed meanwhile.
            @Override
            protected void onPostExecute(List<Book> books) {
                super.onPostExecute(books);
                if (isFinishing()) {
                    return;
                }
                try {
                    if (bookList != null) {
                        booklistLayout.setVisibility(View.VISIBLE);
                        // ListId and Title are held in finals so that the click handler opens
                        // BookListDetailActivity with the values from this response.
                        final String listId = bookList.optString("ListId");
                        final String title = bookList.optString("Title");
                        booklistName.setText(title);
                        BookImageLoader.displayImage(bookList.optString("ImgUrl"), booklistImage);
                        booklistImage.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            protected void onDebouncedClick(View v) {
                                Intent intent = new Intent(BookReadEndActivity.this, BookListDetailActivity.class);
                                BookElement bookElement = new BookElement();
                                bookElement.setListId(listId);
                                bookElement.setTitle(title);
                                intent.putExtra("bookElement", bookElement);
                                AppNavigator.getInstance().startActivity(BookReadEndActivity.this, intent);
                            }
                        });
                        if (booklistDesc != null) {
                            booklistDesc.setText(bookList.optString("Description"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (books != null) {
                        // 书籍列表中插入的广告位
                        if (books.size() > 0 && placeholderBook != null) {
                            // Places the ad as the second grid cell: [A, B, C] becomes [A, ad, B,
                            // C], and a one-element list [A] becomes [A, ad]. The size check keeps
                            // an empty list empty.
                            books.add(1, placeholderBook);
                        }

                        adapter.addAll(books);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 显示阅读结束页广告
                ReadEndAdManager.getInstance().showOnReadEnd(BookReadEndActivity.this);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The header banner is set up only when the read-over banner is enabled and its config object
     * exists; the manager is created once and then reused. When setup reports success, the
     * container gets full width, a height taken from AdConfig's ad padding and a 10 dp right
     * margin, and is shown. Otherwise its visibility is left unchanged.
     */
    private void loadNativeAd() {
        // Banner广告加载
        if (AdConfig.getInstance().isBannerReadOverEnabled()) {
            JSONObject ad = AdConfig.getInstance().getBannerReadOver();
            if (ad != null) {
                if (nativeAd == null) {
                    nativeAd = new BannerAdManager();
                }
                if (nativeAd.setup(adLayout, this, ad, adListener)) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AdConfig.getInstance().getAdPaddingPx());
                    layoutParams.rightMargin = DisplayUtils.dpToPxRounded(10.0F);
                    adLayout.setLayoutParams(layoutParams);

                    adLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 通知书架刷新
     */
    private void refreshBookshelf() {
        // The event carries only the name "refresh_shelf_book" and no value.
        ParamHolder<Object> event1 = new ParamHolder<>();
        event1.setName("refresh_shelf_book");
        EventBus.getDefault().post(event1);
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    public void onItemClick(int position) {
        Book bookItem = adapter.getItem(position);
        // The cover ad cell opens no book.
        if (bookItem == placeholderBook) {
            return;
        }
        Intent intent = new Intent(this, BookDetailActivity.class);
        intent.putExtra("book", bookItem);
        AppNavigator.getInstance().startActivity(this, intent);
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
    }

    @Override
    protected void onDestroy() {
        // The read-end ad manager is reset before the base teardown. The grid adapter's ad is then
        // paused, the native adapter's ads and the banner are destroyed, and the shared
        // ImmersiveHelper flag is cleared.
        ReadEndAdManager.getInstance().reset();

        super.onDestroy();
        if (adapter != null) {
            adapter.pauseAd();
        }
        if (nativeAdAdapter != null) {
            nativeAdAdapter.destroyAd();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        ImmersiveHelper.immersive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These resume calls match the pause calls in onPause.
        if (adapter != null) {
            adapter.resumeAd();
        }
        if (nativeAdAdapter != null) {
            nativeAdAdapter.resumeAd();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.pauseAd();
        }
        if (nativeAdAdapter != null) {
            nativeAdAdapter.pauseAd();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume-down is swallowed. Volume-up closes the page only on its first press, because a
        // held key repeats with getRepeatCount above 0. Every other key goes to the base class.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // 音量下键在此页不做处理
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getRepeatCount() == 0) {
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 声音键处理
        boolean result = true;
        // Returning true for both volume keys' releases marks them as handled, so they are not
        // passed on.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // 音量键由本页消费
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

}
