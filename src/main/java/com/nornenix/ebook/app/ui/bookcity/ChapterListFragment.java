/*
 * Shows a book's chapter list in a fast-scroll RecyclerView with a pinned volume header above it,
 * and opens or selects a chapter when a row is tapped. setBookInfo supplies the book and the
 * current chapter id; in reader mode loading waits for onActivityCreated, otherwise it starts at
 * once. loadChapters builds the ChapterLoader, with this fragment as its view, and the adapter,
 * then runs an AsyncTask that checks whether the book is an imported file and asks the loader for
 * chapters. Chapter lists and load completion reach the fragment through the BookMarkView methods
 * showChapters and onLoadFinished. Scroll listeners keep the header title in step with the first
 * visible volume, and hide per-row cache markers while the list moves.
 */
package com.nornenix.ebook.app.ui.bookcity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.listener.ChapterSelectListener;
import com.nornenix.ebook.app.bookshelf.sync.ChapterLoader;
import com.nornenix.ebook.app.bookshelf.view.BookMarkView;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.BaseFastScrollRVFragment;
import com.nornenix.ebook.app.ui.book.BookChapterManager;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.easyrv.EasyFastScrollRecyclerView;
import com.nornenix.ebook.app.widget.fastscroll.FastScrollStateListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

/**
 * 目录列表
 */
public class ChapterListFragment extends BaseFastScrollRVFragment<ChapterBean> implements BookMarkView {

    /**
     * Id of the book from setBookInfo; used both for the database lookup of the imported flag and
     * for every cache check on chapter ids.
     */
    private String bookId;
    /**
     * Filled in on the first onScrolled call so later scroll events skip the lookup.
     */
    private RecyclerView.LayoutManager layoutManager;
    private int firstVisiblePosition;
    /**
     * Starts at -1, which no real position equals, so the first scroll event always resets the
     * header margin and title.
     */
    private int lastFirstPosition = -1;
    private LinearLayout loadingLayout;
    private EasyFastScrollRecyclerView chapterList;
    private ChapterAdapter adapter;
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * True from the load task's onPreExecute to its onPostExecute; loadChapters starts no new task
     * while it is set.
     */
    private boolean isLoading;
    private ChapterLoader presenter;
    private boolean isNightMode;
    private LinearLayout titleLayout;

    /**
     * All four stay 0 until applyTheme runs; the adapter treats a zero chapterTextColor as no
     * theme and falls back to its own resource colours.
     */
    private int titleTextColor, titleBgColor, chapterTextColor, unreadTextColor;

    /**
     * Set while the fast-scroll thumb is dragged; the ordinary scroll listener ignores all events
     * during that time.
     */
    private boolean isFastScrolling;
    private Book book;
    private TextView titleText;
    private String currentChapterId;
    private boolean isReaderMode;
    /**
     * Position of currentChapterId in the last list given to showChapters; if the id is not found
     * it keeps its previous value, 0 at first.
     */
    private int currentChapterIndex;
    /**
     * Records that setNightMode was called, so building the adapter keeps that choice instead of
     * reading the app-wide night setting.
     */
    private boolean hasThemeSet;
    /**
     * Set true by the load task when the stored CollectBook has file type 1; nothing here sets it
     * back to false.
     */
    private boolean isImportedBook;
    private ChapterSelectListener chapterSelectListener;


    /**
     * Created when the fragment object is built, so posted runnables run on that thread's looper;
     * onDestroy drops anything still queued.
     */
    protected Handler handler3 = new Handler();

    /**
     * Must run after onCreateView, since every lookup goes through getView(); the listeners added
     * by setupListeners read titleLayout and titleText only when events fire, so assigning those
     * afterwards is enough.
     */
    private void initViews() {
        chapterList = getView().findViewById(R.id.easy_recyclerview);
        setupListeners();
        loadingLayout = getView().findViewById(R.id.loading_layout);
        titleLayout = getView().findViewById(R.id.fragment_book_novel_dir_title_layout);
        titleText = getView().findViewById(R.id.fragment_book_novel_dir_title_txt);
    }

    /**
     * Stores the colours the adapter reads while binding and paints the pinned header; the day
     * branch gives the header text chapterTextColor, which has the same value as titleTextColor
     * there. Needs the adapter to exist, which is why setNightMode defers the call until
     * loadChapters has built it; the final notifyDataSetChanged rebinds visible rows with the new
     * colours.
     */
    private void applyTheme() {
        if (isNightMode) {
            titleTextColor = Color.parseColor("#FFFFFF");
            titleBgColor = Color.parseColor("#928278");
            unreadTextColor = Color.parseColor("#999999");
            titleLayout.setBackgroundColor(titleBgColor);
            chapterTextColor = Color.parseColor("#888888");
            titleText.setTextColor(titleTextColor);
        } else {
            titleTextColor = Color.parseColor("#454545");
            titleBgColor = Color.parseColor("#CEC8C0");
            unreadTextColor = Color.parseColor("#999999");
            titleLayout.setBackgroundColor(titleBgColor);
            chapterTextColor = Color.parseColor("#454545");
            titleText.setTextColor(chapterTextColor);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called once a fast scroll ends, because onScrolled skips header updates while the thumb is
     * dragged; the header takes the first visible row's volume name and stays unchanged when that
     * row has none.
     */
    private void updateTitleFromScroll() {
        LinearLayoutManager llm = (LinearLayoutManager) chapterList.getRecyclerView().getLayoutManager();
        int firstPos = llm.findFirstVisibleItemPosition();
        ChapterBean chapterBean = adapter.getItem(firstPos);
        if (chapterBean == null) return;
        if (!TextUtils.isEmpty(chapterBean.getRollName())) {
            titleText.setText(chapterBean.getRollName());
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted after every showChapters call, even with a null or empty list, so EventBus
     * subscribers matching this name hear of each load result.
     */
    private void postBookmarkRefresh() {
        ParamHolder paramHolder = new ParamHolder();
        paramHolder.setName("refresh_bookmark_tablayout");
        EventBus.getDefault().post(paramHolder);
    }

    // 滑动设置
    private void setupListeners() {
        // Fast-scroll start and end mirror the drag states below: markers stay hidden during the
        // move, then the full rebind and header refresh at the end stand in for the per-row work
        // onScrolled skipped.
        chapterList.getRecyclerView().setStateChangeListener(new FastScrollStateListener() {
            @Override
            public void onFastScrollStart() {
                isFastScrolling = true;
                adapter.setScrolling(true);
            }

            @Override
            public void onFastScrollEnd() {
                isFastScrolling = false;
                adapter.setScrolling(false);
                adapter.notifyDataSetChanged();
                updateTitleFromScroll();
            }
        });
        chapterList.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Fast scrolling has its own start and end handling above, so ordinary state
                // changes are ignored while it runs.
                if (isFastScrolling) return;
                switch (newState) {
                    // On idle, walks only the attached child views and sets each cache marker from
                    // the chapter id that setData stored in its tag, so cache lookups happen once
                    // the list stops rather than on every bind during the scroll.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        try {
                            adapter.setScrolling(false);
                            int itemCount = recyclerView.getChildCount();
                            for (int i = 0; i < itemCount; i++) {
                                TextView cache = recyclerView.getChildAt(i).findViewById(R.id.item_novel_chapter_image);
                                if (cache != null && cache.getTag() != null) {
                                    String chapterId = cache.getTag().toString();
                                    if (BookChapterManager.isChapterCached(bookId, chapterId)) {
                                        cache.setVisibility(View.VISIBLE);
                                    } else {
                                        cache.setVisibility(View.GONE);
                                    }
                                } else {
                                    cache.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Dragging and settling both mark the adapter as scrolling, so rows bound
                    // meanwhile hide the marker without a cache lookup.
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        try {
                            adapter.setScrolling(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        try {
                            adapter.setScrolling(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!isFastScrolling) {
                    try {
                        if (layoutManager == null) {
                            layoutManager = chapterList.getRecyclerView().getLayoutManager();
                        }
                        firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        if (adapter != null && adapter.getCount() > 0) {
                            final ChapterBean firstDirBean = adapter.getItem(firstVisiblePosition);
                            final ChapterBean nextTitleDirBean = adapter.getItem(firstVisiblePosition + 1);
                            // The header logic needs both the first visible row and the one after
                            // it to carry a volume name; if either is empty the header is left as
                            // it is.
                            if (TextUtils.isEmpty(firstDirBean.getRollName()) || TextUtils.isEmpty(nextTitleDirBean.getRollName())) {
                                return;
                            }
                            // Only when the first visible row changes is the header pulled back to
                            // its resting margin and retitled; between changes the margin set
                            // below is kept.
                            if (firstVisiblePosition != lastFirstPosition) {
                                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                                marginLayoutParams.topMargin = 0;
                                titleLayout.setLayoutParams(marginLayoutParams);
                                if (!TextUtils.isEmpty(firstDirBean.getRollName())) {
                                    titleText.setText(firstDirBean.getRollName());
                                }
                            }
                            // Push-up effect: when the row after the first visible one starts a
                            // new volume, child 1 is that group row, and once its top y comes
                            // within the header height h the header shifts up by h - y. Example: h
                            // = 40 and y = 25 give topMargin -15; at y = 0 the header is fully
                            // pushed out at -40.
                            if (!firstDirBean.isGroup() && nextTitleDirBean.isGroup()) {
                                View firstView = recyclerView.getChildAt(1);
                                if (firstView != null) {
                                    int h = titleLayout.getHeight();
                                    int y = firstView.getTop();
                                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                                    if (y <= h) {
                                        layoutParams.topMargin = -(h - y);
                                        titleLayout.setLayoutParams(layoutParams);
                                    }
                                }
                            }
                            lastFirstPosition = firstVisiblePosition;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Position 0 jumps to the first row; any other value, not just the last index, jumps to the
     * last row. The header takes that row's volume name, which may be empty.
     */
    public void scrollToEdge(int position) {
        if (position == 0) {
            try {
                chapterList.getRecyclerView().scrollToPosition(0);
                titleText.setText(adapter.getItem(0).getRollName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                int count = adapter.getCount();
                chapterList.getRecyclerView().scrollToPosition(count - 1);
                titleText.setText(adapter.getItem(count - 1).getRollName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The listener is used only outside reader mode, where a tap selects a chapter instead of
     * opening the reader.
     */
    public void setChapterSelectListener(ChapterSelectListener listener) {
        chapterSelectListener = listener;
    }

    @Override
    protected void onEventCallback(ParamHolder event) {

    }

    @Override
    public void onLoadFinished() {
        hideLoading();
    }

    @Override
    public void showBookMarks(List<BookMark> bookMarks) {

    }

    @Override
    public void showChapters(final List<ChapterBean> chapters) {
        if (chapters != null && chapters.size() > 0) {
            try {
                int size = chapters.size();
                for (int i = 0; i < size; i++) {
                    if (chapters.get(i).getOid().equals(currentChapterId)) {
                        currentChapterIndex = i;
                        break;
                    }
                }
                // loadChapters is called from doInBackground, so this callback can arrive off
                // the UI thread. The views and the adapter are touched only inside this runnable,
                // on handler3's thread.
                handler3.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ChapterBean chapterBean = chapters.get(currentChapterIndex);
                            if (chapterBean != null) {
                                if (!TextUtils.isEmpty(chapterBean.getRollName())) {
                                    titleText.setText(chapterBean.getRollName());
                                    titleLayout.setVisibility(View.VISIBLE);
                                }
                                // Scrolls so the current chapter sits two rows below the top:
                                // index 10 puts row 8 at the top with offset 0, while index 0 or 1
                                // clamps to row 0.
                                int targetIndex = currentChapterIndex - 2;
                                ((LinearLayoutManager) chapterList.getRecyclerView().getLayoutManager()).
                                        scrollToPositionWithOffset(targetIndex >= 0 ? targetIndex : 0, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The list is replaced, not appended to, so reloading the same book leaves
                        // no duplicate rows.
                        adapter.clear();
                        adapter.addAll(chapters);
                        adapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        postBookmarkRefresh();
    }

    /**
     * Can be called before or after loading; without an adapter the stored flag is applied when
     * loadChapters builds it.
     */
    public void setNightMode(boolean isNightMode) {
        hasThemeSet = true;
        this.isNightMode = isNightMode;
        if (adapter != null) applyTheme();
    }

    /**
     * book must be non-null, since its id is read at once. Outside reader mode loading starts
     * immediately, which needs an attached activity and the views from initViews; in reader mode
     * onActivityCreated starts it once the views exist.
     */
    public void setBookInfo(boolean isReaderMode, Book book, String currentChapterId) {
        this.isReaderMode = isReaderMode;
        this.book = book;
        this.currentChapterId = currentChapterId;
        this.bookId = this.book.getId();
        if (!isReaderMode) {
            loadChapters();
        }
    }

    /**
     * Switches to the UI thread because onLoadFinished may be invoked from the load task's
     * background thread; with no activity attached the resulting exception is caught and printed.
     */
    @Override
    public void hideLoading() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once without an activity. The loader and adapter are built once per fragment; the
     * theme comes from setNightMode if it was called, else from the app-wide night flag, and in
     * day mode without an explicit choice applyTheme never runs, so rows keep the adapter's
     * resource colours.
     */
    public void loadChapters() {
        try {
            if (getActivity() == null) return;
            if (presenter == null) {
                presenter = new ChapterLoader(this);
            }
            if (adapter == null && getActivity() != null) {
                adapter = new ChapterAdapter(getActivity());
                chapterList.setAutoAddItem(false);
                initAdapter(chapterList, adapter, false, false);
                if (hasThemeSet) applyTheme();
                else {
                    if (SampleApplicationLike.getAppClient().isNight()) {
                        isNightMode = true;
                        applyTheme();
                    }
                }
                adapter.setOnItemClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A second call while a task runs does nothing, so the earlier task's result is what the
        // list shows.
        if (!isLoading) {
            loadTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                    isLoading = true;
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Finds the stored collection record whose collectId equals bookId; file
                        // type 1 marks an imported book, whose chapters open only when cached, as
                        // onItemClick enforces.
                        CollectBook collectBook = DataSupport.where("collectId = ?", bookId).findFirst(CollectBook.class);
                        if (collectBook != null && collectBook.getFileType() == 1) {
                            isImportedBook = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (presenter != null && !TextUtils.isEmpty(bookId)) {
                        presenter.loadChapters(bookId, isImportedBook);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    isLoading = false;
                }
            };
            // Runs on the shared thread pool rather than AsyncTask's default serial executor, so
            // it does not queue behind other AsyncTasks in the app.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns the catalogue label followed by the row count, group rows included; a 120-row list
     * gives the label with 120 appended. Before the adapter exists only the label is returned.
     */
    public String getCatalogueTitle() {
        String txt = ResourceUtils.getString(getActivity(), R.string.book_catalogue_txt);
        if (adapter != null) {
            txt += adapter.getCount();
        }
        return txt;
    }

    /**
     * Called from the load task's onPreExecute, on the thread that called loadChapters.
     */
    public void showLoading() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // Reader mode defers loading to here because setBookInfo may arrive before the views
        // exist.
        if (isReaderMode) {
            loadChapters();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_novel_dir, container, false);
    }

    /**
     * Cancelling with interruption stops a pending load, and clearing handler3 drops a queued
     * showChapters runnable so it cannot touch the views after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        handler3.removeCallbacksAndMessages(null);
    }

    /**
     * Every row uses one layout that holds both a volume header and a chapter line; setData shows
     * one and hides the other, which is why itemViewType always returns 0.
     */
    private class ChapterAdapter extends RecyclerArrayAdapter<ChapterBean> {

        private boolean isScrolling = false;
        /**
         * Resource colours used whenever applyTheme has not run; highlightColor marks the current
         * chapter in both themed and unthemed rows.
         */
        private int normalColor, unreadColor, highlightColor;

        public ChapterAdapter(Context context) {
            super(context);
            highlightColor = Color.parseColor("#FFA500");
            normalColor = context.getResources().getColor(R.color.color_3F3F3F);
            unreadColor = context.getResources().getColor(R.color.color_999999);
        }

        @Override
        public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
            return new ArrayViewHolder<ChapterBean>(parent, R.layout.item_novel_chapter_view) {
                @Override
                public void setData(ChapterBean bean) {
                    super.setData(bean);
                    LinearLayout titleLayout = (LinearLayout) viewHelper.getView(R.id.fragment_book_novel_dir_title_layout);
                    LinearLayout chapterLayout = (LinearLayout) viewHelper.getView(R.id.fragment_book_novel_dir_txt_layout);
                    if (bean.isGroup()) { // 设置标题
                        if (titleBgColor != 0) {
                            titleLayout.setBackgroundColor(titleBgColor);
                        }
                        titleLayout.setVisibility(View.VISIBLE);
                        chapterLayout.setVisibility(View.GONE);
                        TextView titleText = (TextView) viewHelper.getView(R.id.fragment_book_novel_dir_title_txt);
                        if (chapterTextColor != 0) {
                            titleText.setTextColor(titleTextColor);
                        }
                        titleText.setText(bean.getName());
                    } else {
                        titleLayout.setVisibility(View.GONE);
                        chapterLayout.setVisibility(View.VISIBLE);
                        TextView chapterText = (TextView) viewHelper.getView(R.id.item_novel_chapter_name);
                        chapterText.setText(bean.getName());
                        // The colour order is the same in both branches: the current chapter is
                        // highlighted, chapters with content use the normal colour and the rest
                        // the unread colour; the themed branch takes its colours from applyTheme,
                        // the other from the constructor.
                        if (chapterTextColor != 0) {
                            if (bean.getOid().equals(currentChapterId)) {
                                chapterText.setTextColor(highlightColor);
                            } else if (bean.isHasContent()) {
                                chapterText.setTextColor(chapterTextColor);
                            } else {
                                chapterText.setTextColor(unreadTextColor);
                            }
                        } else {
                            if (bean.getOid().equals(currentChapterId)) {
                                chapterText.setTextColor(highlightColor);
                            } else if (bean.isHasContent()) {
                                chapterText.setTextColor(normalColor);
                            } else {
                                chapterText.setTextColor(unreadColor);
                            }
                        }
                        TextView cache = (TextView) viewHelper.getView(R.id.item_novel_chapter_image);
                        // The tag links the marker to its chapter, so the idle pass in
                        // setupListeners can recheck caching without going through the adapter.
                        cache.setTag(bean.getOid());
                        // While scrolling, the marker is hidden and the cache lookup skipped; the
                        // idle pass restores it for the rows left on screen.
                        if (!isScrolling) {
                            if (BookChapterManager.isChapterCached(bookId, bean.getOid())) {
                                cache.setVisibility(View.VISIBLE);
                            } else {
                                cache.setVisibility(View.GONE);
                            }
                        } else {
                            cache.setVisibility(View.GONE);
                        }
                    }
                }
            };
        }

        public void setScrolling(boolean isScrolling) {
            this.isScrolling = isScrolling;
        }

        @Override
        protected int itemViewType(int viewType) {
            return 0;
        }
    }

    /**
     * Group rows do nothing. For an imported book an uncached chapter cannot be opened and a toast
     * is shown; otherwise reader mode starts BookReadActivity at that chapter, and other modes
     * hand the chapter id to the listener set by setChapterSelectListener.
     */
    @Override
    public void onItemClick(int position) {
        ChapterBean chapterBean = adapter.getItem(position);
        if (chapterBean.isGroup()) return;
        if (isImportedBook && !BookChapterManager.isChapterCached(bookId, chapterBean.getOid())) {
            ToastUtils.show(getActivity(), ResourceUtils.getString(getActivity(), R.string.import_math_book_chapter_txt));
        } else {
            if (isReaderMode) { // 打开阅读页
                if (book != null) {
                    Intent intent = new Intent(getActivity(), BookReadActivity.class);
                    intent.putExtra("book", book);
                    // The read activity receives the whole book plus the chosen chapter id under
                    // readChapterId.
                    intent.putExtra("type", "detail_new_chapter");
                    intent.putExtra("readChapterId", chapterBean.getOid());
                    AppNavigator.getInstance().startActivity(getActivity(), intent);
                }
            } else { // 切换章节
                if (chapterSelectListener != null && chapterBean != null) {
                    chapterSelectListener.onChapterSelected(chapterBean.getOid());
                }
            }
        }
    }
}
