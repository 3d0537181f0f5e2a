/*
 * Shows one book list. A background task downloads the list's details, fills a header with cover,
 * title, count, date and intro, and puts the parsed books in the recycler below, with an ad
 * placeholder slotted in when enabled. The header also holds a banner ad and a one-item comment
 * preview, and both load when the header is bound, after loadBookList has set listId. Header
 * buttons post recommend or collect requests to the server, and a successful collect rewrites a
 * local LitePal row from the fields loadBookList parsed.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.BannerAdManager;
import com.nornenix.ebook.app.adapter.CommentAdapter;
import com.nornenix.ebook.app.adapter.SimpleBookAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.bookshelf.sync.CommentManager;
import com.nornenix.ebook.app.bookshelf.view.CommentSimpleView;
import com.nornenix.ebook.app.config.AppActions;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.manager.JsonCallback;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.utils.time.TimeFormatter;
import com.nornenix.ebook.app.widget.BookImageView;
import com.nornenix.ebook.app.widget.ExpandableTextView;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.LoadingView;
import com.nornenix.ebook.app.widget.decoration.DividerItemDecoration;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BookListDetailActivity extends BaseRVActivity<Book> {

    private BookElement bookElement;
    private String listId;

    private BookImageView bookImage;
    private TextView bookNameText;
    private TextView bookAuthorText;
    private TextView bookDateText;
    private ExpandableTextView introText;
    private LoadingView loadingView;
    private LinearLayout commentMoreLayout;
    private RecyclerView commentRecyclerView;
    private CommentAdapter commentAdapter;
    private EasyRecyclerView easyRecyclerView;
    private CommentManager commentLoader;
    private SimpleBookAdapter bookListAdapter;
    private BannerAdManager adManager;
    private View adView;

    /**
     * Created only when the list ad slot is enabled in AdConfig. onPostExecute inserts it into the
     * book list only when it is non-null, and onItemClick ignores it by its placeholder id.
     */
    private Book adPlaceholderBook;
    private AsyncTask<Void, Void, List<Book>> loadTask;

    /**
     * Written on loadBookList's background thread, then read in onPostExecute and in
     * updateCollect's success path. Until the first fetch completes they keep their defaults
     * (null, false, 0), and a collect tapped that early saves those defaults.
     */
    private String cover;
    private boolean forMan;
    private String title;
    private String description;
    private String addTime;
    private JSONArray bookArray;
    /**
     * Set only when BookList is non-empty, so an empty reply keeps the count from any earlier
     * load.
     */
    private int bookCount;

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booklist_detail);
        // Read before initViews and initRecycler because loadBookList takes the list id from it.
        // If the extra is missing, loadBookList does nothing and the loading view stays in its
        // loading state.
        bookElement = (BookElement) getIntent().getSerializableExtra("bookElement");
        initViews();
        initRecycler();
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {

    }

    /**
     * One debounced listener serves every header button and switches on the view id. Each branch
     * catches its own exceptions, so a failed action only logs.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.comment_more_layout:
                case R.id.act_element_detail_book_hot_comment_more: {
                    try {
                        openComments();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case R.id.act_booklist_recommend_bt: {
                    try {
                        // Recommend and collect need listId, which loadBookList sets from
                        // bookElement; without a bookElement it stays null and the tap does
                        // nothing.
                        if (!TextUtils.isEmpty(listId)) {
                            addRecommend(listId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case R.id.act_booklist_collect_bt: {
                    try {
                        if (!TextUtils.isEmpty(listId)) {
                            // This button always passes true, so it only ever adds a collect.
                            updateCollect(true, listId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case R.id.act_booklist_error_bt: {
                    try {
                        String error = ResourceUtils.getString(BookListDetailActivity.this, R.string.problem_feedback_booklist_txt, bookElement.getTitle());
                        AppActions.showAdById(BookListDetailActivity.this, error, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case R.id.act_booklist_comment_bt: {
                    try {
                        openComments();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    };


    /**
     * Looks up the header's text and image fields and wires its clickable parts to clickListener;
     * both the hot-comment more control and comment_more_layout open the comment screen. It runs
     * on the inflated header before the header is added to the adapter, so the fields exist when
     * onPostExecute fills them.
     */
    private void bindHeaderViews(View view) {
        bookImage = view.findViewById(R.id.act_element_detail_book_image);
        bookNameText = view.findViewById(R.id.act_element_detail_book_name_txt);
        bookAuthorText = view.findViewById(R.id.act_element_detail_book_author_txt);
        bookDateText = view.findViewById(R.id.act_element_detail_book_date_txt);
        introText = view.findViewById(R.id.book_detail_intro_text);
        view.findViewById(R.id.act_element_detail_book_hot_comment_more).setOnClickListener(clickListener);
        commentMoreLayout = view.findViewById(R.id.comment_more_layout);
        commentMoreLayout.setOnClickListener(clickListener);
        TextView moreText = commentMoreLayout.findViewById(R.id.item_more_bt);
        moreText.setText(getResources().getString(R.string.comment_more_txt));
        moreText.setTextColor(this.getResources().getColor(R.color.color_3498DB));
        view.findViewById(R.id.act_booklist_recommend_bt).setOnClickListener(clickListener);
        view.findViewById(R.id.act_booklist_collect_bt).setOnClickListener(clickListener);
        view.findViewById(R.id.act_booklist_error_bt).setOnClickListener(clickListener);
        view.findViewById(R.id.act_booklist_comment_bt).setOnClickListener(clickListener);
    }

    /**
     * Posts action addcommend with the list id to the user-list URL behind a loading indicator. On
     * success it shows the server's info text, on failure a generic failure string; nothing is
     * stored locally.
     */
    private void addRecommend(String id) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "addcommend");
        params.put("listid", id);
        HttpHelper.newRequester(this, HttpHelper.HttpMethod.post)
                .setShowLoading(true)
                .setUrl(ServerUrls.getUserListUrl())
                .setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onFailure(String error) {
                        ToastUtils.show(BookListDetailActivity.this, ResourceUtils.getString(BookListDetailActivity.this, R.string.element_detail_failed_txt));
                    }

                    @Override
                    public void onSuccess(JSONObject object) {
                        String msg = object.optString("info");
                        ToastUtils.show(BookListDetailActivity.this, msg);
                    }
                });
    }

    private void updateCollect(final boolean isCollect, final String id) {
        Map<String, String> params = new HashMap<>();
        // Defaults to removal and switches to addcollect only when isCollect is true.
        String action = "removecollect";
        if (isCollect) {
            action = "addcollect";
        }
        params.put("action", action);
        params.put("listid", id);
        HttpHelper.newRequester(this, HttpHelper.HttpMethod.post)
                .setShowLoading(true)
                .setUrl(ServerUrls.getUserListUrl2())
                .setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onFailure(String error) {
                        ToastUtils.show(BookListDetailActivity.this, ResourceUtils.getString(BookListDetailActivity.this, R.string.element_detail_failed_txt));
                    }

                    @Override
                    public void onSuccess(JSONObject object) {
                        try {
                            String msg = object.optString("info");
                            ToastUtils.show(BookListDetailActivity.this, msg);
                            // Deletes any stored collect row for this list first. Collecting again
                            // therefore replaces the row instead of duplicating it, and a removal
                            // leaves none.
                            DataSupport.deleteAll(BookElement.class, "ListId = ? and type = ?", id, "my_collect");
                            if (isCollect) {
                                // This local shadows the field of the same name. It is the new
                                // row, built from the fields the last detail fetch parsed and
                                // stamped with the current time as both add and update time.
                                BookElement bookElement = new BookElement();
                                bookElement.setListId(id);
                                bookElement.setUserName(UserManager.getInstance().getUserName());
                                bookElement.setCover(cover);
                                bookElement.setForMan(forMan);
                                bookElement.setTitle(title);
                                bookElement.setDescription(description);
                                bookElement.setBookCount(bookCount);
                                bookElement.setAddTime(TimeFormatter.formatNow());
                                bookElement.setUpdateTime(TimeFormatter.formatNow());
                                bookElement.setType("my_collect");
                                bookElement.save();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Sets the title bar and loading view. A reload reruns the book list, banner and comment loads
     * together, but only the book-list result moves the loading view out of its loading state.
     */
    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_element_detail_actionbar, R.string.element_detail_txt);
        easyRecyclerView = findViewById(R.id.easy_recyclerview);
        loadingView = findViewById(R.id.view_loadingview);
        loadingView.setType(LoadingView.LoadingState.loading);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                loadingView.setType(LoadingView.LoadingState.loading);
                loadBookList();
                loadAd();
                loadComments();
            }
        });
        // The placeholder is decided once here, so the ad setting is read only when the screen is
        // created.
        if(AdConfig.getInstance().isShudanListEnabled()) {
            adPlaceholderBook = new Book();
            adPlaceholderBook.setId(BookConstants.PLACEHOLDER_ID);
        }
    }

    private void initRecycler() {
        bookListAdapter = new SimpleBookAdapter(this, AdConfig.getInstance().getShudanList());
        initAdapter(easyRecyclerView, bookListAdapter, false, false);
        // The header is inflated once with no parent, and onCreateView returns that same view, so
        // the fields bound by bindHeaderViews are the ones the recycler shows.
        final View header = View.inflate(this, R.layout.include_booklist_detail_header, null);

        bindHeaderViews(header);
        adView = header.findViewById(R.id.adview_layout);
        bookListAdapter.addHeader(new RecyclerArrayAdapter.ItemView() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return header;
            }

            @Override
            public void onBindView(View headerView) {
                // Binding is where the comment list is configured and the banner and comments are
                // requested, because commentRecyclerView and adView live inside the header.
                // loadComments uses listId, which loadBookList below sets synchronously before its
                // task starts, ahead of the header being bound.
                commentRecyclerView = headerView.findViewById(R.id.element_detail_comment_recyclerview);
                commentRecyclerView.setLayoutManager(new FullyLinearLayoutManager(BookListDetailActivity.this));
                commentRecyclerView.addItemDecoration(new DividerItemDecoration(BookListDetailActivity.this, 1));
                commentRecyclerView.setHasFixedSize(true);
                loadAd();
                loadComments();
            }
        });
        loadBookList();
        // Row taps from this adapter arrive in onItemClick below.
        bookListAdapter.setOnItemClickListener(this);
    }

    private void loadComments() {
        try {
            // Each call makes a fresh CommentManager, and its results come back through
            // commentView, which forwards them to showComments. The id is listId prefixed with
            // "**", the same key openComments passes to CommentActivity.
            commentLoader = new CommentManager(commentView);
            commentLoader.loadComments("**"+listId, bookElement.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBookList() {
        // Without a bookElement nothing is fetched and listId stays null.
        if (bookElement != null) {
            listId = String.valueOf(bookElement.getListId());
            // A reload cancels the fetch still in flight. A cancelled AsyncTask goes to
            // onCancelled instead of onPostExecute, so only the newest result reaches the views.
            if(loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new AsyncTask<Void, Void, List<Book>>() {
                @Override
                protected List<Book> doInBackground(Void... voids) {
                    try {
                        // Runs on the thread pool, off the main thread. A null response, a missing
                        // data object or an exception returns null, which onPostExecute shows as
                        // the failed state; a data object without books returns an empty list.
                        JSONObject object = HttpHelper.requestJson(ServerUrls.getShudanDetailUrl(listId), true, false, true);
                        if (object == null) {
                            return null;
                        }
                        JSONObject dataObject = object.optJSONObject("data");
                        if (dataObject == null) {
                            return null;
                        }
                        List<Book> bookList = new ArrayList<>();
                        dataObject.optString("UserName");
                        cover = dataObject.optString("Cover");
                        title = dataObject.optString("Title");
                        forMan = dataObject.optBoolean("ForMan");
                        description = dataObject.optString("Description");
                        addTime = dataObject.optString("AddTime");
                        dataObject.optString("UpdateTime");
                        bookArray = dataObject.optJSONArray("BookList");
                        if (bookArray != null && bookArray.length() > 0) {
                            bookCount = bookArray.length();
                            for (int i = 0; i < bookCount; i++) {
                                // optJSONObject gives null for a non-object entry. parseBook
                                // catches the resulting failure, so that entry still yields an
                                // empty Book.
                                JSONObject book = bookArray.optJSONObject(i);
                                bookList.add(parseBook(book));
                            }
                        }
                        return bookList;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(List<Book> books) {
                    super.onPostExecute(books);
                    try {
                        // A null result means the fetch failed. An empty list still counts as
                        // success: it fills the header and leaves the adapter's earlier contents
                        // untouched.
                        if (books != null) {
                            if (loadingView != null) {
                                loadingView.setType(LoadingView.LoadingState.success);
                            }
                            BookImageLoader.displayImage(cover, bookImage);
                            bookNameText.setText(title);
                            // The count shown is the number of parsed books, taken before the
                            // placeholder is inserted.
                            bookAuthorText.setText(getString(R.string.element_book_count_txt, String.valueOf(books.size())));
                            bookDateText.setText(addTime);
                            introText.setText(description);

                            if (books != null && books.size() > 0) {
                                // Puts the ad placeholder in the third row, or at the end of
                                // shorter lists. With 5 books it goes in at index 2, giving 6
                                // rows; with 2 books, appending also lands it at index 2; with 1
                                // book it follows at index 1.
                                if(adPlaceholderBook != null) {
                                    if (books.size() < 3) {
                                        books.add(adPlaceholderBook);
                                    } else {
                                        books.add(2, adPlaceholderBook);
                                    }
                                }
                                // Clearing before addAll makes a reload replace the earlier rows
                                // instead of appending to them.
                                bookListAdapter.clear();
                                bookListAdapter.addAll(books);
                                bookListAdapter.notifyDataSetChanged();
                            }
                        } else {
                            if (loadingView != null) {
                                loadingView.setType(LoadingView.LoadingState.failed);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Maps one BookList entry to a Book, and org.json's optString gives "" for a missing key.
     * Score is parsed last, so a blank or non-numeric Score throws NumberFormatException only
     * after every other field is set; the catch keeps the Book with its score unset.
     */
    private Book parseBook(JSONObject result) {
        Book info = new Book();
        try {
            info.setName(result.optString("BookName"));
            info.setId(result.optString("BookId"));
            info.setImg(result.optString("BookImage"));
            info.setAuthor(result.optString("Author"));
            info.setCName(result.optString("CategoryName"));
            info.setDesc(result.optString("Description"));
            info.setScore(Float.parseFloat(result.optString("Score")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Opens CommentActivity with the "**"-prefixed list id and the list title, the same pair
     * loadComments uses.
     */
    private void openComments() {
        try {
            Intent intent = new Intent(this, CommentActivity.class);
            intent.putExtra("id", "**" + listId);
            intent.putExtra("title", bookElement.getTitle());
            AppNavigator.getInstance().startActivity(this, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            Book book = bookListAdapter.getItem(position);
            // Rows carrying either placeholder id are ad slots and do nothing when tapped; every
            // other row opens BookDetailActivity with its Book.
            if (!BookConstants.PLACEHOLDER_ID.equals(book.getId()) && !BookConstants.PLACEHOLDER_ID_2.equals(book.getId())) {
                Intent intent = new Intent(this, BookDetailActivity.class);
                intent.putExtra("book", book);
                AppNavigator.getInstance().startActivity(this, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the header banner only when the list banner is enabled and its config is present. The
     * BannerAdManager is created once and reused on later calls such as a reload. The banner view
     * is resized to AdConfig's padding height and shown only when setup reports success; otherwise
     * it keeps its layout state.
     */
    private void loadAd() {
        try {
            if (AdConfig.getInstance().isBannerShudanEnabled()) {
                JSONObject jsonObject = AdConfig.getInstance().getBannerShudan();
                if(jsonObject != null) {
                    if (adManager == null) {
                        adManager = new BannerAdManager();
                    }
                    boolean flag = adManager.setup(adView, this, jsonObject, adCloseListener);
                    if (flag) {
                        LinearLayout.LayoutParams pt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdConfig.getInstance().getAdPaddingPx());
                        adView.setLayoutParams(pt);
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AdConfig.CloseListener adCloseListener = new AdConfig.CloseListener() {
        @Override
        public void onClose(int pos) {
            // Reacts only to close position 41, hiding the banner, setting AdConfig's
            // bannerShudanClosed flag and destroying the manager; other positions are ignored.
            switch (pos) {
                case 41:
                    adView.setVisibility(View.GONE);
                    AdConfig.getInstance().bannerShudanClosed = true;
                    if (adManager != null) {
                        adManager.destroy();
                    }
                    break;
            }
        }
    };

    /**
     * Pause, resume and destroy are forwarded to the adapter's ads, and onDestroy also destroys
     * the header banner manager.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (bookListAdapter != null) {
            bookListAdapter.pauseAds();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bookListAdapter != null) {
            bookListAdapter.resumeAds();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bookListAdapter != null) {
            bookListAdapter.destroyAds();
        }
        if (adManager != null) {
            adManager.destroy();
        }
    }

    public Context getContext() {
        return this;
    }

    /**
     * The comment preview's view. The screen can't be one itself: the SDK the build compiles
     * against gives every ContextWrapper a hidden int getUserId(), which clashes with the view's.
     */
    private final CommentSimpleView commentView = new CommentSimpleView() {
        @Override
        public void showComments(List<CommentItem> comments) {
            BookListDetailActivity.this.showComments(comments);
        }

        @Override
        public void onLoadFailed() {
            hideComments();
        }

        @Override
        public void showEmpty() {
        }

        @Override
        public void showBook(Book book) {
            BookListDetailActivity.this.showBook(book);
        }

        @Override
        public String getUserId() {
            return UserManager.getInstance().getUserName();
        }
    };

    public void showBook(Book book) {

    }

    /**
     * Keeps only the first comment as a preview. A non-empty list reveals the comment list and the
     * more link, while an empty one clears the adapter without changing visibility. The first call
     * creates the adapter and attaches the praise and time child listeners; later calls reuse it
     * and swap its contents.
     */
    public void showComments(List<CommentItem> comments) {
        try {
            List<CommentItem> commentList = new ArrayList<>();
            if (comments.size() > 0) {
                commentRecyclerView.setVisibility(View.VISIBLE);
                commentMoreLayout.setVisibility(View.VISIBLE);
                commentList.add(comments.get(0));
            }
            if (commentAdapter == null) {
                commentAdapter = new CommentAdapter(this, 3);
                commentAdapter.addAll(commentList);
                commentRecyclerView.setAdapter(commentAdapter);
                commentAdapter.setOnInViewClickListener(R.id.item_comment_praise_layout, itemClickListener);
                commentAdapter.setOnInViewClickListener(R.id.item_comment_time_txt, itemClickListener);
            } else {
                commentAdapter.clear();
                commentAdapter.addAll(commentList);
                commentAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideComments() {

    }

    /**
     * Any child click, praise or time, opens the full comment screen.
     */
    private BaseRecyclerAdapter.OnItemChildClickListener itemClickListener = new BaseRecyclerAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(View parent, View childView, Integer position) {
            switch (childView.getId()) {
                default:
                    openComments();
                    break;
            }
        }
    };
}
