/*
 * Runs the book search screen: the user types a keyword, picks an open search platform and gets a
 * paged result list from the SearchEngine, which reports back through the SearchCallback methods.
 * doSearch only clears the list and shows the refresh indicator; the engine is asked for pages in
 * onRefresh and onLoadMore, and SearchTask post-processes each page off the UI thread before its
 * onPostExecute merges it into the list. Rows without an id go through BookIdResolveTask, which
 * looks the id up locally or on the server before handleBookClick opens details, adds to the
 * collection or toggles selection. Launched with sourceType "createElement", the screen runs in
 * select mode and returns the chosen books as its result.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.adapter.NativeAdListAdapter;
import com.nornenix.ebook.app.adapter.SearchHistoryAdapter;
import com.nornenix.ebook.app.adapter.SearchResultAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.SearchPlatform;
import com.nornenix.ebook.app.bean.TopBook;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.bookshelf.sync.SearchEngine;
import com.nornenix.ebook.app.bookshelf.view.SearchCallback;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.KeyboardUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.PlatformPopupWindow;
import com.nornenix.ebook.app.widget.decoration.DividerItemDecoration;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;
import com.nornenix.ebook.app.widget.fancybuttons.FancyButton;
import com.nornenix.ebook.app.widget.StatusBarHelper;
import com.google.android.flexbox.FlexboxLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Search activity.
 */
public class BookSearchActivity extends BaseRVActivity<Book> implements SearchCallback {

    /**
     * Created in initAdapters with this activity as its callback, so history, suggestions,
     * platforms and search results come back through the SearchCallback methods below.
     */
    private SearchEngine searchPresenter;

    private EditText searchInput;
    private RelativeLayout closeButtonLayout;
    private FlexboxLayout hotSearchFlexLayout;
    private RecyclerView historyRecyclerView;

    private LinearLayout resultLayout;
    private TextView resultCountText;
    private EasyRecyclerView resultRecyclerView;

    private TextView platformNameText;
    private CollectRepository bookCacheManager;

    /**
     * Holds only platforms whose isopen() is true, filled by onPlatformsLoaded; stays null until
     * that method receives a non-null list.
     */
    private List<SearchPlatform> platforms;
    /**
     * Passed to every search call; null until the user picks a platform or onRefresh defaults it
     * to the first entry of platforms.
     */
    private SearchPlatform selectedPlatform;

    private SearchHistoryAdapter historyAdapter;
    private SearchResultAdapter searchResultAdapter;
    /**
     * Marker row carrying PLACEHOLDER_ID, created only when search native ads are enabled;
     * SearchTask inserts this same instance into result pages, and taps on such rows only pause
     * the ads.
     */
    private Book placeholderBook;
    private RecyclerView adRecyclerView;
    private NativeAdListAdapter nativeAdAdapter;
    /**
     * Full suggestion list from the engine; refreshHotSearch shows at most six of them.
     */
    private List<String> hotKeywords;

    private View anchorView;
    private PlatformPopupWindow platformPopup;
    /**
     * Reselecting the platform whose name is already shown changes nothing visible: the popup
     * stays open and no search runs. Otherwise the label is updated, the popup closed and the
     * current keyword searched again if one is typed. selectedPlatform is assigned before the name
     * check, so it is set in both cases.
     */
    private RecyclerArrayAdapter.OnItemClickListener platformItemClickListener = new RecyclerArrayAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            try {
                String currentKey = searchInput.getText().toString().trim();
                selectedPlatform = platforms.get(position);
                if (selectedPlatform != null && !selectedPlatform.getSename().equals(platformNameText.getText().toString())) {
                    platformNameText.setText(selectedPlatform.getSename());
                    if (platformPopup != null) {
                        platformPopup.dismiss();
                    }
                    if (!TextUtils.isEmpty(currentKey)) {
                        doSearch();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Pages count from firstPage. onRefresh resets to it, onLoadMore adds one, and onSearchFailed
     * takes one back.
     */
    private int firstPage = 0;
    /**
     * Starts at firstPage + 1, but onRefresh resets it before each new keyword. E.g. refresh asks
     * for page 0, two load-mores ask for 1 and 2, a failed third request moves it back to 2, and
     * the next load-more retries page 3.
     */
    private int currentPage = firstPage + 1;
    /**
     * Keyword of the latest refresh; SearchTask.onPostExecute drops pages whose keyword differs,
     * so late results of an earlier search never mix into the list.
     */
    private String searchKeyword;

    /**
     * 选择模式
     */
    private boolean selectMode;
    /**
     * Books already chosen by the caller, keyed by id and filled in onCreate; a repeated id keeps
     * only the last book.
     */
    private Map<String, Book> selectedBooks = new HashMap<>();
    private Button selectFinishButton;
    /**
     * Holds the most recently started id lookup; each tap on a row without an id replaces the
     * reference.
     */
    private BookIdResolveTask bookIdTask;
    /**
     * Handles taps on the two views inside a result row. The edit image adds the book to the
     * collection (click type 2), resolving a missing id first; the checkbox goes through
     * onItemClick, the same path as tapping the row. On a placeholder ad row both only pause the
     * ads.
     */
    private BaseRecyclerAdapter.OnItemChildClickListener itemInViewClickListener = new BaseRecyclerAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(View parent, View view, Integer position) {
            switch (view.getId()) {
                case R.id.item_book_shelf_edit_image:
                    try {
                        String bookId = searchResultAdapter.getItem(position).getId();
                        if (BookConstants.PLACEHOLDER_ID.equals(bookId)) {
                            searchResultAdapter.pauseAds();
                            return;
                        }
                        // 没有id时先查询id，再加入收藏
                        if (TextUtils.isEmpty(bookId)) {
                            // Type 2 makes handleBookClick take the add-to-collection branch once
                            // the id is known.
                            bookIdTask = new BookIdResolveTask(2, position);
                            bookIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            handleBookClick(2, position, bookId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.cb_choose:
                    try {
                        String needSearchId = searchResultAdapter.getItem(position).getId();
                        if (BookConstants.PLACEHOLDER_ID.equals(needSearchId)) {
                            searchResultAdapter.pauseAds();
                            return;
                        }
                        onItemClick(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * clickType 1: 打开详情或选择，其他: 加入收藏
     */
    private void handleBookClick(int clickType, int position, String bookId) {
        // Placeholder and empty-id rows are ignored, so an ad row or a book whose id resolved to
        // EMPTY_ID never opens details or reaches the collection.
        if (!BookConstants.PLACEHOLDER_ID.equals(bookId) && !BookConstants.EMPTY_ID.equals(bookId)) {
            if (clickType == 1) {
                try {
                    // Writes the resolved id back into the row so the next tap skips the lookup.
                    searchResultAdapter.getItem(position).setId(bookId);
                    searchResultAdapter.notifyItemChanged(position);
                    if (selectMode) {
                        // toggleSelection returns the new number of selected books, which labels
                        // the finish button.
                        int selectedCount = searchResultAdapter.toggleSelection(position);
                        updateSelectCount(selectedCount);
                    } else {
                        Intent intent = new Intent(this, BookDetailActivity.class);
                        intent.putExtra("book", searchResultAdapter.getItem(position));
                        // Request code 100 is the one onActivityResult checks, so the rows are
                        // redrawn when the detail screen returns.
                        AppNavigator.getInstance().openForResult(this, intent, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Books the adapter already reports as added are skipped, so repeated taps add
                    // a book once.
                    if (!searchResultAdapter.isAdded(bookId)) {
                        // 加入收藏
                        searchResultAdapter.getItem(position).setId(bookId);
                        searchResultAdapter.notifyItemChanged(position);
                        Book book = searchResultAdapter.getItem(position);

                        // After addBook the adapter resolves the collect id for this name and
                        // author again and the row is redrawn a second time.
                        bookCacheManager.addBook(this, book, true);
                        searchResultAdapter.resolveCollectId(book.getId(), book.getName(),
                                book.getAuthor());
                        searchResultAdapter.notifyItemChanged(position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One listener serves the toolbar, search bar, hot-search and select-mode controls, switching
     * on the view id; an id not listed falls through with no action.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View view) {
            switch (view.getId()) {
                case R.id.search_hot_search_refresh_txt:
                    // 刷新热搜
                    try {
                        // The six picks are random, so a refresh can show some of the same
                        // keywords again.
                        hotSearchFlexLayout.removeAllViews();
                        refreshHotSearch();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.search_hot_clear_history_txt:
                    // 清空搜索历史
                    try {
                        // Clears the stored history through the engine and empties the list
                        // adapter at once, without waiting for a callback.
                        searchPresenter.clearHistory();
                        historyAdapter.clear();
                        historyAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.search_close_btn:
                    searchInput.setText("");
                    // Clearing the text also hides the results through the text watcher; the
                    // keyboard reopens so a new keyword can be typed at once.
                    KeyboardUtils.showKeyboard(searchInput, BookSearchActivity.this);
                    break;
                case R.id.search_platform_spinner:
                    try {
                        // A new popup is built on every tap from the current platforms list,
                        // dropping down below the toolbar marker view.
                        platformPopup = new PlatformPopupWindow(BookSearchActivity.this, platforms, platformItemClickListener);
                        platformPopup.showAsDropDown(anchorView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.search_back_layout:
                    // 返回
                    handleBackPress();
                    break;
                case R.id.search_gosearch_txt:
                    doSearch();
                    break;
                case R.id.select_cancel_bt:
                    try {
                        searchResultAdapter.clearSelection();
                        searchResultAdapter.notifyDataSetChanged();
                        updateSelectCount(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.select_finish_bt:
                    try {
                        // Copies the selected map's values into an ArrayList, which is
                        // Serializable, in the map's iteration order; a null map leaves the screen
                        // open with no result set.
                        Map<String, Book> bookMap = searchResultAdapter.getSelectedBooks();
                        if (bookMap != null) {
                            List<Book> books = new ArrayList<>();
                            for (Map.Entry<String, Book> entry : bookMap.entrySet()) {
                                books.add(entry.getValue());
                            }
                            Intent intent = new Intent();
                            intent.putExtra("books", (Serializable) books);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Only reached in select mode: every caller is guarded by selectMode or is a button wired only
     * in that mode, and selectFinishButton is bound only then.
     */
    private void updateSelectCount(int selectedCount) {
        selectFinishButton.setText(getString(R.string.main_select_count_batch,
                String.valueOf(selectedCount)));
    }

    /**
     * Needs selectMode already set, as onCreate does, because the select bar and finish button are
     * wired only when it is true.
     */
    private void initViews() {
        // top nav
        anchorView = findViewById(R.id.search_toolbar_more_tag);
        platformNameText = findViewById(R.id.search_platform_spinner);
        platformNameText.setOnClickListener(clickListener);

        // searchbar
        searchInput = findViewById(R.id.search_input_et);
        closeButtonLayout = findViewById(R.id.search_close_btn);
        closeButtonLayout.setOnClickListener(clickListener);

        // search recommend
        hotSearchFlexLayout = findViewById(R.id.search_flexbox_layout);

        // search history
        historyRecyclerView = findViewById(R.id.search_history_recycler_view);
        historyRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        historyRecyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        historyRecyclerView.setNestedScrollingEnabled(false);

        // search result
        resultLayout = findViewById(R.id.search_result_layout);
        resultCountText = findViewById(R.id.search_result_txt);
        resultRecyclerView = findViewById(R.id.easy_recyclerview);

        // 热搜
        findViewById(R.id.search_hot_search_refresh_txt).setOnClickListener(clickListener);
        findViewById(R.id.search_hot_clear_history_txt).setOnClickListener(clickListener);

        findViewById(R.id.search_back_layout).setOnClickListener(clickListener);
        findViewById(R.id.search_gosearch_txt).setOnClickListener(clickListener);

        // 监听输入框的变化
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the input hides the result area, which is also how handleBackPress
                // leaves the results; the clear button becomes INVISIBLE rather than GONE, so it
                // keeps its space in the bar.
                if (editable.toString().trim().length() == 0) {
                    resultLayout.setVisibility(View.GONE);
                    closeButtonLayout.setVisibility(View.INVISIBLE);
                } else {
                    closeButtonLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // 输入框的键盘搜索事件
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Any editor action, whatever its action id, runs the search and is reported as
                // consumed.
                doSearch();
                return true;
            }
        });

        // 选择模式
        if (selectMode) {
            findViewById(R.id.search_select_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.select_cancel_bt).setOnClickListener(clickListener);
            selectFinishButton = findViewById(R.id.select_finish_bt);
            selectFinishButton.setOnClickListener(clickListener);
            updateSelectCount(0);
        }
        // The bottom ad list gets its adapter only in initAdList, and only when at least one ad
        // slot is enabled.
        adRecyclerView = findViewById(R.id.book_detail_native_recyclerView);
        adRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        adRecyclerView.setHasFixedSize(true);
    }

    /**
     * Order matters: the engine exists before history and suggestions are requested, and the
     * result adapter receives selectedBooks before any result arrives.
     */
    private void initAdapters() {

        searchPresenter = new SearchEngine(this);

        historyAdapter = new SearchHistoryAdapter(this);
        historyRecyclerView.setAdapter(historyAdapter);
        // History and suggestions arrive later through onHistoryLoaded and onSuggestionsLoaded.
        searchPresenter.showHistory();

        searchPresenter.showSuggestions();
        historyAdapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                searchInput.setText(historyAdapter.getItem(position));
                doSearch();
            }
        });

        bookCacheManager = new CollectRepository();

        // 结果列表
        searchResultAdapter = new SearchResultAdapter(this, selectMode);
        // The map filled in onCreate from the caller's books is passed in here.
        searchResultAdapter.setExistingBooks(selectedBooks);
        initAdapter(resultRecyclerView, searchResultAdapter, true, true);
        searchResultAdapter.setOnItemClickListener(this);
        searchResultAdapter.setOnInViewClickListener(R.id.item_book_shelf_edit_image,
                itemInViewClickListener);
        searchResultAdapter.setOnInViewClickListener(R.id.cb_choose, itemInViewClickListener);

        //  平台数据
        searchPresenter.loadPlatforms();

        // 添加占位书籍
        if (AdConfig.getInstance().isSearchNativeEnabled()) {
            // Without this object SearchTask inserts no ad rows.
            placeholderBook = new Book();
            placeholderBook.setId(BookConstants.PLACEHOLDER_ID);
        }

        // 底部列表广告
        initAdList();
    }

    /**
     * Adds up to three marker rows, one per enabled slot, each tagged with its own AD_ID. E.g.
     * slots 1 and 3 enabled give two rows, AD_ID_1 then AD_ID_3; with none enabled the ad section
     * stays hidden.
     */
    private void initAdList() {
        nativeAdAdapter = new NativeAdListAdapter(this);
        if (AdConfig.getInstance().isBinfoLast1Enabled()) {
            Book book = new Book();
            book.setId(BookConstants.AD_ID_1);
            nativeAdAdapter.add(book);
        }
        if (AdConfig.getInstance().isBinfoLast2Enabled()) {
            Book book = new Book();
            book.setId(BookConstants.AD_ID_2);
            nativeAdAdapter.add(book);
        }
        if (AdConfig.getInstance().isBinfoLast3Enabled()) {
            Book book = new Book();
            book.setId(BookConstants.AD_ID_3);
            nativeAdAdapter.add(book);
        }
        if (nativeAdAdapter.getCount() > 0) {
            findViewById(R.id.book_detail_adlist_layout).setVisibility(View.VISIBLE);
            adRecyclerView.setAdapter(nativeAdAdapter);
        }
    }

    // 执行搜索
    private void doSearch() {
        // Does not call the engine: it clears the results, shows the result area and sets the
        // refresh indicator, while the request is built in onRefresh from the same input text.
        try {
            String key = searchInput.getText().toString().trim();
            // The trimmed length never exceeds the text length, so the index stays in range; for
            // "ab" the cursor goes to 2, the end.
            searchInput.setSelection(key.length());
            if (!TextUtils.isEmpty(key)) {
                KeyboardUtils.hideKeyboard(this);

                // 清空数据
                searchResultAdapter.clear();
                searchResultAdapter.notifyDataSetChanged();

                resultLayout.setVisibility(View.VISIBLE);
                resultCountText.setText("");

                // 手动刷新
                mRecyclerView.setRefreshing(true);
            } else {
                // Empty or spaces-only input shows a prompt and leaves the current results
                // untouched.
                ToastUtils.show(this, R.string.search_please_input_key_txt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新热搜
     */
    private void refreshHotSearch() {
        // Rebuilds the tags from scratch: one inflated FancyButton per picked keyword, each with
        // its own listener that fills the input and searches.
        try {
            hotSearchFlexLayout.removeAllViews();
            List<String> displayed = pickRandomHotKeywords();
            for (String keyword : displayed) {
                View tagView = View.inflate(this, R.layout.item_search_recommend_view, null);
                FancyButton fancyButton = (FancyButton) tagView
                        .findViewById(R.id.item_search_recommend_name_txt);
                fancyButton.setText(keyword);
                fancyButton.setOnClickListener(new KeywordClickListener(keyword));
                hotSearchFlexLayout.addView(tagView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns up to six distinct keywords. With six or fewer the stored list itself is returned in
     * its order; with more, random indices are drawn and repeats skipped, e.g. ten keywords give
     * six different ones in random order. A null list ends in a caught exception and an empty
     * result.
     */
    private List<String> pickRandomHotKeywords() {
        List<String> result = new ArrayList<>();
        try {
            int size = hotKeywords.size();
            if (size <= 6) {
                return hotKeywords;
            }
            Random random = new Random();
            boolean[] used = new boolean[size];
            int count = 0;
            // The loop ends because size is above six, so unused indices remain until six are
            // taken.
            while (count < 6) {
                int index = random.nextInt(size);
                if (!used[index]) {
                    used[index] = true;
                    result.add(hotKeywords.get(index));
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true when it only cleared the input: clearing fires the text watcher, which hides
     * the results, so the next back press finishes. Returns false after finish(), which onKeyDown
     * passes on as its own result.
     */
    private boolean handleBackPress() {
        if (resultLayout.getVisibility() == View.VISIBLE) {
            // 如果在搜索结果存清空输入框的txt
            searchInput.setText("");
            return true;
        } else {
            finish();
            return false;
        }
    }

    @Override
    public void onSearchFailed() {
        try {
            mRecyclerView.setRefreshing(false);
            // 减一
            if (currentPage > firstPage) {
                currentPage--;
            }
            if (searchResultAdapter.getCount() < 1) {
                searchResultAdapter.clear();
            }
            searchResultAdapter.pauseMore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (searchResultAdapter.getCount() == 0) {
            ToastUtils.show(this, R.string.search_network_faild_txt);
        }
    }

    @Override
    public void onSearchResult(String keyword, List<Book> books, boolean more) {
        new SearchTask(keyword, books, more)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSuggestionsLoaded(final List<String> keywords) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hotKeywords = keywords;
                refreshHotSearch();
            }
        });
    }

    /**
     * Shown while BookIdResolveTask runs; hideLoading switches back to the list.
     */
    public void showLoading() {
        mRecyclerView.showProgress();
    }

    @Override
    public void onHistoryLoaded(final List<String> histories) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    historyAdapter.clear();
                    historyAdapter.addAll(histories);
                    historyAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void hideLoading() {
        mRecyclerView.showRecycler();
    }

    @Override
    public void onPlatformsLoaded(List<SearchPlatform> loadedPlatforms) {
        if (loadedPlatforms != null) {
            try {
                if (platforms == null) {
                    platforms = new ArrayList<>();
                }
                platforms.clear();
                for (SearchPlatform platform : loadedPlatforms) {
                    if (platform.isopen()) {
                        platforms.add(platform);
                    }
                }
                if (platforms.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // After sorting, the name shown is platforms.get(0), the same
                                // entry onRefresh picks while selectedPlatform is still null.
                                Collections.sort(platforms);
                                platformNameText.setVisibility(View.VISIBLE);
                                platformNameText.setText(platforms.get(0).getSename());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_search_activity;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (searchResultAdapter != null) {
                searchResultAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        StatusBarHelper.apply(this);
        try {
            String sourceType = getIntent().getStringExtra("sourceType");
            if ("createElement".equals(sourceType)) {
                selectMode = true;
                List<Book> mSelectedBooks = (List<Book>) getIntent().getSerializableExtra("books");
                if (mSelectedBooks != null && mSelectedBooks.size() > 0) {
                    for (Book book : mSelectedBooks) {
                        selectedBooks.put(book.getId(), book);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initViews();
        initAdapters();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchResultAdapter!=null){
            searchResultAdapter.destroyAds();
        }
        ParamHolder holder = new ParamHolder();
        holder.setName("refresh_shelf_book");
        EventBus.getDefault().post(holder);
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
        if ("REFRESH_SEARCH_HOT_KEY".equals(paramHolder.getName())) {
            searchPresenter.showHistory();
        }
    }

    @Override
    public void onItemClick(int position) {
        Book book = searchResultAdapter.getItem(position);
        if (book != null) {
            String mBookId =book.getId();
            if (TextUtils.isEmpty(mBookId)) {
                bookIdTask = new BookIdResolveTask(1, position);
                bookIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                handleBookClick(1, position, mBookId);
            }
        }
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through handleBackPress so it clears the results before leaving; other keys
        // keep the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return handleBackPress();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLoadMore() {
        // Advances the page before the request, and onSearchFailed undoes the step on failure. The
        // keyword is read again from the input rather than from searchKeyword.
        super.onLoadMore();
        try {
            // 页数+1
            currentPage++;
            String key = searchInput.getText().toString().trim();
            searchPresenter.search(key, currentPage, selectedPlatform);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Ads in the result list are paused while the screen is not in front and resumed in
        // onResume.
        super.onPause();
        if (searchResultAdapter!=null){
            searchResultAdapter.pauseAds();
        }
    }

    @Override
    public void onRefresh() {
        // Starts a new search at firstPage and records the keyword for the stale-page check in
        // SearchTask. With no platform picked it falls back to the first one, e.g. sorted
        // platforms A, B give A, which stays selected for later pages.
        super.onRefresh();
        try {
            // 手动刷新时，当前页设置为0
            currentPage = firstPage;
            String key = searchInput.getText().toString().trim();
            searchKeyword = key;
            if (selectedPlatform == null && platforms != null && platforms.size() > 0) {
                selectedPlatform = platforms.get(0);
            }
            searchPresenter.search(key, currentPage, selectedPlatform);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (searchResultAdapter!=null){
            searchResultAdapter.resumeAds();
        }
    }

    /**
     * 处理热搜点击.
     */
    private class KeywordClickListener extends DebouncedClickListener {
        private String keyword;

        KeywordClickListener(String word) {
            keyword = word;
        }

        @Override
        protected void onDebouncedClick(View v) {
            searchInput.setText(keyword);
            doSearch();
        }
    }

    /**
     * Runs once per result page: in the background it rewrites ids, inserts placeholder ad rows,
     * stores the keyword in history and reloads suggestions; onPostExecute then merges the page
     * into the list on the UI thread.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {
        private String keyword;
        private List<Book> books;
        private boolean needMore;

        SearchTask(String keyword, List<Book> books, boolean needMore) {
            this.keyword = keyword;
            this.books = books;
            this.needMore = needMore;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Each book's id is replaced by what resolveCollectId returns for its id, name and
                // author.
                for (Book book : books) {
                    book.setId(searchResultAdapter.resolveCollectId(book.getId(),
                            book.getName(), book.getAuthor()));
                }
                if (placeholderBook != null) {
                    // 占位广告：结果少于三条时追加到末尾
                    int size = books.size();
                    // With one or two results the marker is appended, e.g. two books become book,
                    // book, ad. Zero results add nothing, since the loop below then runs zero
                    // times.
                    if (size > 0 && size < 3) {
                        books.add(placeholderBook);
                    } else {
                        // 第三条数据开始每十条插入一个placeholderBook
                        for (int i = 0; i < size; i++) {
                            // size is the original count and each insert shifts later books right,
                            // so markers land at indices 2, 12, 22 and so on. E.g. 25 books get
                            // markers at i = 2, 12, 22, giving 28 rows with nine books between
                            // markers. For i of 0 or 1, (i - 2) % 10 is -2 or -1 in Java, so no
                            // marker goes before the third book.
                            if ((i - 2) % 10 == 0) {
                                books.add(i, placeholderBook);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 加入到历史中
            searchPresenter.addHistory(keyword);
            searchPresenter.showSuggestions();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Pages for a keyword other than the current search are dropped.
                if (!TextUtils.equals(keyword, searchKeyword)) {
                    return;
                }
                // A first page, where currentPage equals firstPage, replaces the list; later pages
                // append.
                if (currentPage == firstPage) {
                    searchResultAdapter.clear();
                }
                searchResultAdapter.addAll(books);
                searchResultAdapter.notifyDataSetChanged();
                mRecyclerView.setRefreshing(false);
                // An empty list shows a not-found toast; otherwise the count shown is the
                // adapter's row count, which includes placeholder rows.
                if (searchResultAdapter.getCount() == 0) {
                    ToastUtils.show(BookSearchActivity.this,
                            ResourceUtils.getString(BookSearchActivity.this,
                                    R.string.search_not_find_book_txt));
                } else {
                    resultCountText.setText(ResourceUtils.getString(BookSearchActivity.this,
                            R.string.search_count_txt, searchResultAdapter.getCount()));
                }
                // When the engine reports no more pages, load-more is stopped for this search.
                if (!needMore) {
                    searchResultAdapter.stopMore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * search book id
     */
    private class BookIdResolveTask extends AsyncTask<Void, Void, String> {
        /**
         * Looks up a missing id for the row at position in the background, then hands it to
         * handleBookClick with the stored click type.
         */
        private int type;
        private int position;
        private String errorMessage;
        private Book book;

        BookIdResolveTask(int type, int position) {
            this.type = type;
            this.position = position;
            this.book = searchResultAdapter.getItem(position);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            // The row was captured on the UI thread at click time.
            Book book = this.book;
            String bookId = book.getId();
            try {
                // The local TopBook table is tried first by exact name and author; only a miss
                // goes to the server, and a server id is saved there so the next lookup for that
                // book stays local.
                if (TextUtils.isEmpty(bookId)) {
                    TopBook mTopBook = DataSupport.where("name = ? and author = ?",
                            book.getName(), book.getAuthor()).findFirst(TopBook.class);
                    bookId = (mTopBook != null) ? mTopBook.getbId() : bookId;
                    if (mTopBook == null) {
                        // 请求服务器获取id
                        Map<String, String> params1 = new HashMap<>();
                        params1.put("action", "bookid");
                        params1.put("bookname", book.getName());
                        params1.put("author", book.getAuthor());
                        JSONObject object = HttpHelper.requestJson(ServerUrls.getBookActionUrl(), params1);
                        if (object != null) {
                            int status = object.optInt("status");
                            // A status other than 1 keeps the server's info text for the toast; a
                            // null response leaves the id empty and no message set.
                            if (status == 1) {
                                JSONObject dataObject = object.optJSONObject("data");
                                bookId = dataObject.optString("bookid");
                                if (!TextUtils.isEmpty(bookId)) {
                                    TopBook track = new TopBook();
                                    track.setAuthor(book.getAuthor());
                                    track.setName(book.getName());
                                    track.setbId(bookId);
                                    try {
                                        // A failed save is only logged; the id is still returned.
                                        track.save();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                errorMessage = object.optString("info");
                            }
                        }
                    }
                }
                result = bookId;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 如果bookid 不为空写入列表中
            if (!TextUtils.isEmpty(result)) {
                searchResultAdapter.resolveCollectId(result, book.getName(), book.getAuthor());
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress is shown before the background lookup starts.
            showLoading();
        }

        @Override
        protected void onPostExecute(String id) {
            super.onPostExecute(id);
            // An empty id shows the stored message. Otherwise the row is handled only if position
            // is still in range and holds the same Book object captured at tap time, so a list
            // cleared or refilled by a new search in between is left alone.
            hideLoading();
            if (TextUtils.isEmpty(id)) {
                ToastUtils.show(BookSearchActivity.this, errorMessage);
            } else if (position < searchResultAdapter.getCount()
                    && searchResultAdapter.getItem(position) == book) {
                handleBookClick(type, position, id);
            }
        }
    }
}
