/*
 * Builds and maintains the flat list of pages that a RecyclerViewPager shows for a novel reader.
 * The pages of the current chapter sit between the pages of its previous and next chapters, each
 * page a BookChapter with a 1-based readPage and an allPage count. Chapter text is paginated into
 * chapterCache and turned into pages by buildChapterPages. The loaders run on the
 * FifoTaskScheduler worker under pageLock's write lock: they assemble the list, post the adapter
 * change to mainHandler, then poll the volatile loading flag until the posted runnable clears it.
 * Scroll callbacks registered in setViewPager queue per-orientation checks that download, append,
 * prepend or mark chapters as failed. The page-turn methods at the end move currentChapter and
 * previousChapter under uiLock for the PageView animation; setViewPager must come before any load
 * because it creates the adapter.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.ChapterAdManager;
import com.nornenix.ebook.app.ad.ChapterInsertAdManager;
import com.nornenix.ebook.app.adapter.ChapterAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.ui.book.simulation.PageView;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.BookContentTextView;
import com.nornenix.ebook.app.widget.BookPageTextView;
import com.nornenix.ebook.app.widget.BookTitleTextView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * 阅读内容绘制
 */
public class BookReadPresenter {

    /**
     * The hosting screen. The code casts it to BookReadActivity for chapter lookup, loading
     * indicators, read position and follow-up page calls, and to AppCompatActivity for window
     * metrics and ads, so those calls only work when it is such an activity.
     */
    private Context context;
    /**
     * Created in setViewPager; holds every page currently in the pager, across up to three
     * chapters. Most changes to it are posted to mainHandler rather than made on the calling
     * worker thread.
     */
    private ChapterAdapter adapter;
    /**
     * Pagination store: getPages(id) returns the cached pages of a chapter as vectors of lines,
     * load paginates a chapter for the given content size, and removeChapter/clearCache drop
     * cached pages so buildChapterPages has to request them again.
     */
    private ChapterPager chapterCache;
    private RecyclerViewPager viewPager;

    /**
     * Simulated page-turn view; null until setPageView. refreshPageView, setCurrentChapterAt and
     * the turn methods use it without a null check, while clearPageView, onSizeChanged and
     * applyPendingMove check first.
     */
    private PageView pageView;

    /**
     * Pixel size of the display, taken from the real display metrics or from onSizeChanged;
     * updateContentSize derives the text area from these.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Text area handed to chapterCache.load and PageSizeHolder: screen size minus both margins.
     * For example, at a density of 3 a 15 dp margin is 45 px, so a 1080 px wide screen gives 1080
     * - 90 = 990.
     */
    private float contentWidth;
    private float contentHeight;

    private int horizontalMargin;  // 左右间距
    private int verticalMargin; 	 // 上下间距

    /**
     * Unlike the margins above, these paddings don't shrink the text area; bindChapterView only
     * uses them to size and inset the page-number row.
     */
    private int horizontalPadding; // 内容左右间距
    private int verticalPadding;    // 内容上下间距

    /**
     * Extra bottom space added to the page-number row in vertical mode; setAdEnabled sets it to
     * the configured ad padding or to 0.
     */
    private int adHeight;

    /**
     * Page the page-turn view treats as shown, and the one shown before the last turn;
     * applyPendingMove restores previousChapter.
     */
    private BookChapter currentChapter;
    private BookChapter previousChapter;

    /**
     * Chapter at the pager's current position. The loaders centre the page list on it, and the
     * scroll callbacks and the scrollTo*Chapter methods move it.
     */
    private String chapterId;
    private String novelId;

    /**
     * Handshake between a worker and the main thread: a loader sets it to true before posting,
     * then sleeps in 100 ms steps until the posted runnable's finally block sets it to false. It
     * is volatile so the polling thread sees that write.
     */
    private volatile boolean loading;
    /**
     * Guards page turns and adapter refresh requests made from the main thread.
     */
    private final Object uiLock = new Object();
    /**
     * Built with the no-argument constructor when the class is initialised, so it posts to the
     * looper of the thread that first loads the class. The adapter work posted through it relies
     * on that being the main thread.
     */
    private static Handler mainHandler = new Handler();

    /**
     * Only the write lock is ever taken. It keeps two loads, or a load and a horizontal page
     * check, from rebuilding the adapter at the same time, and it stays held while the owner waits
     * for its main-thread post.
     */
    private ReadWriteLock pageLock = new ReentrantReadWriteLock();
    /**
     * 加载完成后是否调用 showPage
     */
    private boolean showPageOnLoad = false;
    /**
     * 加载完成后是否调用 nextPage
     */
    private boolean nextPageOnLoad = false;
    /**
     * 加载完成后是否调用 prevPage
     */
    private boolean prevPageOnLoad = false;
    /**
     * 是否竖版
     */
    private boolean verticalMode = false;
    // 跳过下一次翻页后的章节加载
    private boolean suppressNextLoad;
    /**
     * 1-based page within the chapter at the current position, or 0 for "start at the first page".
     * The loaders turn it into an offset with readPage - 1, and clamp it to the page count of the
     * current chapter.
     */
    private int readPage;
    /**
     * When true, loadHorizontalChapters and loadVerticalChapters don't download the current
     * chapter, and no path sets reloadPending.
     */
    private boolean loadingDisabled;
    /**
     * 是否有章节更换加载
     */
    private boolean reloadPending;
    /**
     * True after a forward turn in moveToNextChapter and false after a backward one in
     * moveToPreviousChapter; applyPendingMove steps back one position when it is true and forward
     * one when it is false.
     */
    private boolean movingBackward;
    /**
     * Set by onLayoutChanged; the next loadPreviousChapters call clears it and returns without
     * loading anything.
     */
    private boolean skipNextRefresh;
    /**
     * Blocks moveToNextChapter while a next-chapter load it started is still pending. It is
     * cleared on the main thread after setCurrentChapterAt moves to the new page.
     */
    private boolean nextChapterPending;
    /**
     * 是否滚动到上次页面
     */
    private boolean scrollToLastPage;
    /**
     * Chapter and page of the previous onPageScrolled event; the next event compares against them
     * to set scrollToLastPage.
     */
    private String lastChapterId;
    private int lastReadPage;

    /**
     * 插页广告所需的剩余高度
     */
    private static final int LARGE_AD_THRESHOLD = DisplayUtils.dpToPxRounded(160);
    /**
     * Below this height the ad area is hidden. Between the two thresholds only a text link can be
     * shown; above the large one an insert ad or a text link can be shown. For example, 100 dp of
     * free space allows a text link.
     */
    private static final int SMALL_AD_THRESHOLD = DisplayUtils.dpToPxRounded(60);

    /**
     * The screen metrics and content size are computed on the scheduler rather than here. Until
     * that task runs, contentWidth and contentHeight stay 0, and getScreenMetrics needs the
     * context to be an AppCompatActivity.
     */
    public BookReadPresenter( Context context,  ChapterPager chapterPager) {
        this.context = context;
        this.chapterCache = chapterPager;

        FifoTaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                initScreenMetrics();
                updateContentSize();
            }
        });
    }

    /**
     * 加载内容
     */
    private void loadChapters() {
        // Must not run on the main thread: both loaders wait for a runnable they post to the main
        // thread. loadPageAt therefore hands this to the scheduler when it is called from the main
        // looper.
        if (viewPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.horizontal) {
            loadHorizontalChapters();
        } else {
            loadVerticalChapters();
        }
    }

    // 加载横版内容
    private void loadHorizontalChapters() {
        // Both the monitor and the write lock are reentrant. A check that already holds them can
        // call loadPageAt from the worker thread and run this loader directly without blocking
        // itself.
        synchronized (this) {
            // 如果有正在异步加载的
            pageLock.writeLock().lock();
            // Assembled in order: pages of the previous chapter, then the current chapter, then
            // the next chapter, so a single adapter list covers all three.
            final List<BookChapter> chapters = new ArrayList<BookChapter>();
            // Number of previous-chapter pages placed before the current chapter; it becomes the
            // base of the scroll target.
            int preCount = 0;
            setScrollEnabled(true);
            beginLoading();
            // When isChapterReady(…, false) reports true for the current chapter and loading isn't
            // disabled, the chapter is downloaded before paging. If the bean then has an invalid
            // next id, reloadPending is set.
            ChapterBean currentChapterBean = getChapterBean(chapterId);
            if (BookshelfManager.getInstance().isChapterReady(currentChapterBean, false) && !loadingDisabled) {
                //开始下载
                BookChapterManager.downloadChapter(novelId, chapterId);
                ChapterBean cb = getChapterBean(chapterId);
                if (cb != null&&BookshelfManager.getInstance().isInvalidChapterId(cb.getNid())) {
                    reloadPending = true;
                }
            }
            //章节信息
            currentChapterBean = getChapterBean(chapterId);
            if (currentChapterBean != null) {
                //检查是否加载上一章
                if (!BookshelfManager.getInstance().isInvalidChapterId(currentChapterBean.getPid())) {
                    ChapterBean chapterBean = getChapterBean(currentChapterBean.getPid());
                    if (chapterBean != null) {
                        List<BookChapter> list = buildChapterPages(chapterBean);
                        if (list != null & list.size() > 0) {
                            chapters.addAll(list);
                        } else {
                            chapters.add(this.createChapter(chapterBean));
                        }
                        preCount = chapters.size();
                    }
                }
                // If isChapterReady still reports true after the download attempt, the current
                // chapter is shown as one LOAD_FAILED page.
                if (BookshelfManager.getInstance().isChapterReady(currentChapterBean, false)) {
                    chapters.add(this.createFailedChapter(currentChapterBean));
                } else {
                    List<BookChapter> list = buildChapterPages(currentChapterBean);
                    if (list != null & list.size() > 0) {
                        // Clamps readPage to the number of pages. For example, readPage 12 with 9
                        // pages gives 12 - (12 - 9) = 9, so the target stays inside the chapter.
                        if (list.size() < readPage) {
                            readPage -= readPage - list.size();
                        }
                        chapters.addAll(list);
                    }
                }
                // Makes preCount the index of the current chapter's last page, so with an offset
                // of 0 the pager opens on that page.
                if (scrollToLastPage) {
                    preCount = chapters.size() - 1;
                }
                // The next chapter is appended only when it produces pages; unlike the previous
                // chapter it gets no placeholder.
                if (!BookshelfManager.getInstance().isInvalidChapterId(currentChapterBean.getNid())) {
                    final ChapterBean cb = getChapterBean(currentChapterBean.getNid());
                    if (cb != null) {
                        List<BookChapter> list = buildChapterPages(cb);
                        if (list != null & list.size() > 0) {
                            chapters.addAll(list);
                        }
                    }
                }
            } else {
                // Without a bean there is nothing to page. readPage is reset, and a failure page
                // is built from chapterId because createFailedChapter accepts a null bean.
                readPage = 0;
                chapters.add(this.createFailedChapter(currentChapterBean));
            }
            // Turns the 1-based page into a 0-based offset, with 0 staying 0. For example,
            // readPage 3 after 5 previous-chapter pages gives ns = 2 and scroll = 5, so position 7
            // is shown.
            final int ns = this.readPage > 0 ? this.readPage - 1 : this.readPage;
            // 必须强制在主线程里使用adapter
            loading = true;
            final int scroll = preCount;
            // The adapter is replaced and reattached in one main-thread step. The scroll only
            // happens when the target index exists, and read mode 2 also makes that page
            // currentChapter for the page-turn view.
            mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        adapter.clear();
                        adapter.addAll(chapters);
                        viewPager.setAdapter(adapter);

                        if (adapter.getDataCount() > (ns + scroll)) {
                            viewPager.scrollToPosition(ns + scroll);
                        }
                        if (BookshelfManager.getInstance().getReadMode() == 2) {
                            setCurrentChapterAt(ns + scroll);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even after an exception, so the waiting worker is released and the
                        // loading indicator is hidden. The follow-up flags are not reset here, so
                        // every later load repeats the chosen showPage, nextPage or prevPage call
                        // until its setter clears the flag.
                        loading = false;
                        endLoading();
                        setScrollEnabled(false);

                        if (showPageOnLoad) {
                            try {
                                ((BookReadActivity) context).showPage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (nextPageOnLoad) {
                            try {
                                ((BookReadActivity) context).nextPage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (prevPageOnLoad) {
                            try {
                                ((BookReadActivity) context).prevPage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            // The worker sleeps in 100 ms steps until the main thread clears loading. The write
            // lock stays held during this wait, so other loaders and horizontal checks wait as
            // well.
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (loading);
            pageLock.writeLock().unlock();
        }
    }

    // 加载竖版内容
    private void loadVerticalChapters() {
        // Vertical counterpart of loadHorizontalChapters, with the same lock, list order and
        // main-thread handshake, but fewer cases: it sets no reload flag after the download and
        // has no read-mode step.
        synchronized (this) {
            // 如果有正在异步加载的
            pageLock.writeLock().lock();
            final List<BookChapter> chapters = new ArrayList<BookChapter>();
            int preCount = 0;
            setScrollEnabled(true);
            beginLoading();
            ChapterBean currentChapterBean = getChapterBean(chapterId);
            if (BookshelfManager.getInstance().isChapterReady(currentChapterBean, false) && !loadingDisabled) {
                //开始下载
                BookChapterManager.downloadChapter(novelId, chapterId);
            }
            currentChapterBean = getChapterBean(chapterId);
            if (currentChapterBean != null) {
                //检查是否加载上一章
                if (!BookshelfManager.getInstance().isInvalidChapterId(currentChapterBean.getPid())) {
                    ChapterBean chapterBean = getChapterBean(currentChapterBean.getPid());
                    if (!BookshelfManager.getInstance().isChapterReady(chapterBean, false)) {
                        chapters.addAll(buildChapterPages(chapterBean));
                    }
                    preCount = chapters.size();
                }
                if (BookshelfManager.getInstance().isChapterReady(currentChapterBean, false)) {
                    chapters.add(this.createFailedChapter(currentChapterBean));
                } else {
                    List<BookChapter> list = buildChapterPages(currentChapterBean);
                    if (list.size() < readPage) {
                        readPage -= readPage - list.size();
                    }
                    chapters.addAll(list);
                }
                if (scrollToLastPage) {
                    preCount = chapters.size() - 1;
                }
                if (!BookshelfManager.getInstance().isInvalidChapterId(currentChapterBean.getNid())) {
                    final ChapterBean cb = getChapterBean(currentChapterBean.getNid());
                    // The next chapter is appended only when isChapterReady reports false for it;
                    // buildChapterPages returns an empty list for a null bean.
                    if (!BookshelfManager.getInstance().isChapterReady(cb, false)) {
                        chapters.addAll(buildChapterPages(cb));
                    }
                }
            } else {
                readPage = 0;
                chapters.add(this.createFailedChapter(currentChapterBean));
            }
            // Same 0-based offset as in the horizontal loader, e.g. readPage 1 gives 0.
            final int ns = this.readPage > 0 ? this.readPage - 1 : this.readPage;
            // 必须强制在主线程里使用adapter
            loading = true;
            final int scroll = preCount;
            mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        adapter.clear();
                        adapter.addAll(chapters);
                        viewPager.setAdapter(adapter);
                        // No currentChapter update follows the scroll here, since only the
                        // horizontal path serves the page-turn view in read mode 2.
                        if (adapter.getDataCount() > (ns + scroll)) {
                            viewPager.scrollToPosition(ns + scroll);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        loading = false;
                        endLoading();
                        setScrollEnabled(false);

                        if (showPageOnLoad) {
                            try {
                                ((BookReadActivity) context).showPage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (nextPageOnLoad) {
                            try {
                                ((BookReadActivity) context).nextPage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (prevPageOnLoad) {
                            try {
                                ((BookReadActivity) context).prevPage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (loading);
            pageLock.writeLock().unlock();
        }
    }

    /**
     * Fills one page view: the title, the ad area on a chapter's last page, the text, the page
     * number and the error panel. The text view reports leftover space through the layout
     * callback, which chooses the ad.
     */
    private void bindChapterView(View view, BookChapter mChapter) {
        // The page-turn view's captured page is cleared first, so it doesn't keep showing an
        // earlier page's bitmap.
        clearPageView();
        if (mChapter != null) {
            String chapterName = mChapter.getChapterName();
            //标题
            BookTitleTextView chapterNameTxt = view.findViewById(R.id.book_read_chapter_name_txt);
            chapterNameTxt.setText(chapterName);
            final LinearLayout adLayout = view.findViewById(R.id.item_read_adview_layout);
            // Only a chapter with more than one page gets an ad area, and only on its last page; a
            // single-page chapter never shows one.
            boolean lastPage = this.isLastPageOfChapter(mChapter);
            if (lastPage) {
                adLayout.setVisibility(View.VISIBLE);
            } else {
                adLayout.setVisibility(View.GONE);
            }
            final ImageView closeBt = view.findViewById(R.id.adview_close_bt);
            closeBt.setVisibility(View.GONE);
            // Called by the content view with the width and height left below the text. Both
            // thresholds are exclusive, so a height exactly equal to either one falls to the last
            // branch and hides the area.
            final ChapterAdapter.PageLayoutCallback callback = new ChapterAdapter.PageLayoutCallback() {
                @Override
                public void onPageLayout(float spaceWidth, float spaceHeight, BookChapter pageChapter) {
                    try {
                        if (adLayout != null) {
                            adLayout.removeAllViews();
                            //大间距
                            if (spaceHeight > LARGE_AD_THRESHOLD) {
                                // 插屏广告
                                if (AdConfig.getInstance().isInsertRectEnabled()) {
                                    JSONObject insertRect = AdConfig.getInstance().getInsertRect();
                                    if (insertRect != null) {
                                        ChapterInsertAdManager.getInstance().showChapterAd(adLayout, (AppCompatActivity) context, insertRect, pageChapter, spaceWidth, spaceHeight);
                                        if (AdConfig.getInstance().isClosed(insertRect)) {
                                            closeBt.setVisibility(View.VISIBLE);
                                            closeBt.setOnClickListener(closeAdListener);
                                        }
                                    }
                                } else if (AdConfig.getInstance().isTextLinkEnabled()) {
                                    // 文字链
                                    JSONObject textLink = AdConfig.getInstance().getTextLink();
                                    if (textLink != null) {
                                        adLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                                        ChapterAdManager.getInstance().showChapterAd(adLayout, (AppCompatActivity) context, textLink, pageChapter, spaceHeight);
                                    }
                                }
                            } else if (spaceHeight > SMALL_AD_THRESHOLD & spaceHeight < LARGE_AD_THRESHOLD) {
                                // 小间距
                                if (AdConfig.getInstance().isTextLinkEnabled()) {
                                    // 文字链
                                    final JSONObject textLink = AdConfig.getInstance().getTextLink();
                                    if (textLink != null) {
                                        ChapterAdManager.getInstance().showChapterAd(adLayout, (AppCompatActivity) context, textLink, pageChapter, spaceHeight);
                                    }
                                }
                            } else {
                                // 间距过小，直接隐藏
                                adLayout.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            };
            //设置内容
            BookContentTextView content = view.findViewById(R.id.item_read_content_view);
            content.setVisibility(View.VISIBLE);
            // The callback is passed only for the last page, so only that page lays out an ad.
            content.setContent(mChapter, chapterName, lastPage ? callback : null);

            BookPageTextView page = view.findViewById(R.id.book_read_slide_page_txt);
            page.setPage(mChapter.getReadPage(), mChapter.getAllPage());

            LinearLayout.LayoutParams pageLayout;
            // In vertical mode the page-number row grows by adHeight, and its bottom padding keeps
            // the number above the space left for the banner.
            if (verticalMode) {
                pageLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalPadding + adHeight);
                page.setLayoutParams(pageLayout);
                page.setPadding(horizontalPadding, 0, horizontalPadding, adHeight);
            } else {
                pageLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalPadding);
                page.setLayoutParams(pageLayout);
                page.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            }

            // Reset to hidden before the checks below, so only pages that match them show the
            // panel.
            LinearLayout errorLayout = null;
            try {
                errorLayout = view.findViewById(R.id.item_read_error_layout);
                errorLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // 加载失败的
                if (mChapter.getValues() == null) {
                    showLoadError(errorLayout, view);
                } else if ("LOAD_FAILED".equals(mChapter.getValues().get(0).toString())) {
                    showLoadError(errorLayout, view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the insert ad as closed in the shared config, then reselects the current position as
     * currentChapter, which also stops the page-turn animation.
     */
    private View.OnClickListener closeAdListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            try {
                AdConfig.getInstance().insertRectClosed = true;
                setCurrentChapterAt(viewPager.getCurrentPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows the error panel with its texts and the reload button. Any missing view is caught and
     * printed rather than thrown.
     */
    private void showLoadError(LinearLayout errorLayout, View v) {
        try {
            errorLayout.setVisibility(View.VISIBLE);
            TextView tipsTxt = v.findViewById(R.id.item_read_error_tips_txt);
            tipsTxt.setText(ResourceUtils.getString(context, R.string.tips_load_faild_txt));
            TextView reload = v.findViewById(R.id.item_read_error_reload_bt);
            reload.setText(ResourceUtils.getString(context, R.string.tips_reload_txt));
            reload.setOnClickListener(reloadListener);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Debounced, so repeated taps in quick succession lead to one reloadChapter call.
     */
    private DebouncedClickListener reloadListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            ((BookReadActivity) context).reloadChapter();
        }
    };

    /**
     * 横版翻页后检查并加载章节
     */
    private void onHorizontalPageChanged(ChapterBean bean, int position, BookChapter chapter) {
        // The write lock is given back on every way out of the check.
        synchronized (this) {
            // Taking the write lock makes the check wait for any load in progress. Loads started
            // from inside the check run on this same worker and re-enter the reentrant lock.
            pageLock.writeLock().lock();
            try {
                checkHorizontalPage(bean, position, chapter);
            } finally {
                pageLock.writeLock().unlock();
            }
        }
    }

    /**
     * Decides what a horizontal page change needs: nothing, an append of the next chapter, a
     * prepend of the previous chapter, or a download and full reload of the current one.
     */
    private void checkHorizontalPage(ChapterBean bean, int position, BookChapter chapter) {
        synchronized (this) {
            String oid = bean.getOid();
            // A reload is wanted when isChapterReady(bean, true) reports true or the page is empty
            // or failed; it only acts on the first page of the chapter, as the condition below
            // shows.
            boolean needReload = BookshelfManager.getInstance().isChapterReady(bean, true) || isEmptyOrFailed(chapter);
            boolean loadAgain = false;
            // An invalid next id triggers at most one reload, the first time it is met, while
            // loading is allowed.
            if (BookshelfManager.getInstance().isInvalidChapterId(bean.getNid()) && !reloadPending && !loadingDisabled) {
                reloadPending = true;
                loadAgain = true;
            }
            String nid = bean.getNid();
            boolean nextMissing = false;
            // A next chapter the shelf no longer knows has its cached pages removed and forces the
            // reload branch, so stale pages are rebuilt.
            if (!"-1".equals(nid)) {
                if (BookshelfManager.getInstance().getChapter(novelId, nid) == null) {
                    chapterCache.removeChapter(nid);
                    nextMissing = true;
                }
            }
            // The else branch runs when loadAgain is set, when the next chapter is missing, or
            // when the reload condition holds on page 1. Every other case goes to the extend
            // branches here.
            if (!loadAgain && (!needReload || chapter.getReadPage() != 1) && !nextMissing) {
                // On the last page of a chapter the next chapter has to be in the list for the
                // next turn.
                if (chapter.getReadPage() == chapter.getAllPage()) {
                    setScrollEnabled(true);
                    // At position 0 there is no neighbour to reuse, so the whole list is rebuilt
                    // around readPage, and the scroll that rebuild causes is told not to start
                    // another check.
                    if (position == 0) {
                        try {
                            suppressNextLoad = true;
                            loadPageAt(readPage);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // If the following page is an empty or failed copy of the next
                            // chapter, it is rebuilt: fresh pages when isChapterReady reports
                            // false, otherwise a failure page or a placeholder, depending on
                            // whether the old page was a failure page.
                            BookChapter nextPage = adapter.getItem(position + 1);
                            if (nextPage != null) {
                                if (isEmptyOrFailed(nextPage)) {
                                    final int nextPosition = position + 1;
                                    ChapterBean nextBean = getChapterBean(bean.getNid());
                                    final List<BookChapter> nextPages = new ArrayList<BookChapter>();
                                    BookChapter replacement = null;
                                    if (nextBean != null) {
                                        if (!BookshelfManager.getInstance().isChapterReady(nextBean, false)) {
                                            nextPages.addAll(buildChapterPages(nextBean));
                                        } else if (isLoadFailed(nextPage)) {
                                            replacement = createFailedChapter(nextBean);
                                        } else {
                                            replacement = createChapter(nextBean);
                                        }
                                    }
                                    final BookChapter refreshed = replacement;
                                    // 必须强制在主线程里使用adapter
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            try {
                                                // The stale entry is removed first; then either one
                                                // replacement is refreshed or the fresh pages are
                                                // added at the end of the list.
                                                adapter.removeItem(nextPosition);
                                                if (refreshed != null) {
                                                    adapter.refreshPage(refreshed);
                                                } else if (nextPages.size() > 0) {
                                                    adapter.addAll(nextPages);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    // Posted after the mutation above to the same handler, so
                                    // notifyDataSetChanged runs after the adapter change.
                                    refreshAdapter();
                                }
                            } else {
                                // Nothing follows this page, so the next chapter is added: its
                                // pages when isChapterReady reports false, otherwise a placeholder
                                // passed to refreshPage.
                                ChapterBean nextBean = getChapterBean(bean.getNid());
                                if (nextBean != null) {
                                    final List<BookChapter> nextPages = !BookshelfManager.getInstance().isChapterReady(nextBean, false) ? buildChapterPages(nextBean) : null;
                                    final BookChapter refreshed = nextPages == null ? createChapter(nextBean) : null;
                                    // 必须强制在主线程里使用adapter
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            try {
                                                if (nextPages != null) {
                                                    adapter.addAll(nextPages);
                                                } else {
                                                    adapter.refreshPage(refreshed);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    refreshAdapter();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    setScrollEnabled(false);
                } else if (!((BookReadActivity) context).isLastChapter() && viewPager.getCurrentPosition() == 0) {
                    setScrollEnabled(true);
                    final List<BookChapter> chapters = new ArrayList<BookChapter>();
                    ChapterBean prevBean = getChapterBean(bean.getPid());
                    if (prevBean != null && !BookshelfManager.getInstance().isInvalidChapterId(prevBean.getOid())) {
                        if (!BookshelfManager.getInstance().isChapterReady(prevBean, false)) {
                            chapters.addAll(buildChapterPages(prevBean));
                        } else {
                            chapters.add(createChapter(prevBean));
                        }
                    }
                    // 必须强制在主线程里使用adapter
                    loading = true;
                    mainHandler.post(new Runnable() {
                        public void run() {
                            try {
                                if (chapters.size() > 0) {
                                    // After the prepend, scrolling to size puts the view back on
                                    // the page it was on. For example, 6 prepended pages move old
                                    // position 0 to 6; suppressNextLoad keeps that scroll from
                                    // starting another check.
                                    adapter.addAllFirst(chapters);
                                    adapter.notifyDataSetChanged();
                                    suppressNextLoad = true;
                                    int size = chapters.size();
                                    if (adapter.getDataCount() > size) {
                                        viewPager.scrollToPosition(size);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                setScrollEnabled(false);
                                loading = false;
                            }
                        }
                    });
                    // Same wait as the loaders, with the write lock taken in
                    // onHorizontalPageChanged still held.
                    do {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (loading);
                }
            } else {
                // Reload branch: the current chapter (oid) is downloaded and the list is rebuilt
                // or patched depending on the result.
                setScrollEnabled(true);
                beginLoading();
                try {
                    boolean downloaded = BookChapterManager.downloadChapter(novelId, oid);
                    suppressNextLoad = true;
                    // When the download fails: a failure page only needs a redraw, and a chapter
                    // for which isChapterReady reports false is reloaded. Otherwise a failure page
                    // is inserted at position, replacing the entry there when chapterId is found
                    // near the current position.
                    if (!downloaded) {
                        if (isLoadFailed(chapter)) {
                            refreshAdapter();
                        } else if (!BookshelfManager.getInstance().isChapterReady(bean, false)) {
                            loadPageAt(readPage);
                        } else {
                            postFailedPage(isChapterNearby(this.chapterId), position, createFailedChapter(bean));
                            refreshAdapter();
                            // In read mode 2 the page-turn view also needs currentChapter updated
                            // to the position the pager settles on.
                            if (BookshelfManager.getInstance().getReadMode() == 2) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            scrollToCurrent();
                                            setCurrentChapterAt(viewPager.getCurrentPosition());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } else if (!loadAgain) {
                        // Downloaded without a pending reload: 100 is the sentinel that reloads
                        // from the first page.
                        loadPageAt(100);
                    } else {
                        // With a pending reload, read modes 0 and 2 also fetch the chapter after
                        // this one before reloading at readPage.
                        try {
                            if (BookshelfManager.getInstance().getReadMode() == 0 || BookshelfManager.getInstance().getReadMode() == 2) {
                                ChapterBean current = getChapterBean(oid);
                                if (current != null && !"-1".equals(current.getNid())) {
                                    BookChapterManager.downloadChapter(novelId, current.getNid());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        loadPageAt(readPage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                endLoading();
                setScrollEnabled(false);
            }
        }
    }

    /**
     * 竖版翻页后检查并加载章节
     */
    private void onVerticalPageChanged(ChapterBean bean, int position, BookChapter chapter) {
        // Vertical counterpart of the reload branch only. It takes the monitor but not pageLock,
        // and it never appends or prepends; the top and bottom scroll callbacks do that in
        // vertical mode.
        synchronized (this) {
            String oid = bean.getOid();
            boolean emptyOrFailed = isEmptyOrFailed(chapter);
            boolean loadAgain = false;
            if (BookshelfManager.getInstance().isInvalidChapterId(bean.getNid()) && !reloadPending && !loadingDisabled) {
                reloadPending = true;
                loadAgain = true;
            }
            String nid = bean.getNid();
            boolean nextMissing = false;
            if (!"-1".equals(nid)) {
                if (BookshelfManager.getInstance().getChapter(novelId, nid) == null) {
                    chapterCache.removeChapter(nid);
                    nextMissing = true;
                }
            }
            // The && binds first: the reload runs on loadAgain, on a missing next chapter, or on
            // an empty or failed first page.
            if (loadAgain || emptyOrFailed && chapter.getReadPage() == 1 || nextMissing) {
                setScrollEnabled(true);
                beginLoading();
                try {
                    boolean downloaded = BookChapterManager.downloadChapter(novelId, oid);
                    suppressNextLoad = true;
                    // A pending reload keeps the reader's page; otherwise 100 reloads from the
                    // first page.
                    if (downloaded) {
                        if (loadAgain) {
                            loadPageAt(readPage);
                        } else {
                            loadPageAt(100);
                        }
                    } else if (isLoadFailed(chapter)) {
                        refreshAdapter();
                    } else if (adapter != null) {
                        if (BookshelfManager.getInstance().isChapterReady(bean, false)) {
                            postFailedPage(isChapterNearby(this.chapterId), position, createFailedChapter(bean));
                            refreshAdapter();
                        } else {
                            refreshAdapter();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                endLoading();
                setScrollEnabled(false);
            }
        }
    }

    /**
     * Puts a failure page at position on the main thread, replacing the entry there when replace
     * is true.
     */
    private void postFailedPage(final boolean replace, final int position, final BookChapter failedPage) {
        // The index and page are captured when this is called, and the change runs later on the
        // main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (replace) {
                        adapter.removeItem(position);
                    }
                    adapter.insertItem(position, failedPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 当前位置前后两页内是否有该章节
     */
    private boolean isChapterNearby(String id) {
        // Scans positions current - 2 to current + 1, since the upper bound is exclusive. For
        // example, position 5 checks 3, 4, 5 and 6. Indices that fail in getItem are caught and
        // skipped.
        synchronized (this) {
            int currentPosition = viewPager.getCurrentPosition();
            for (int i = currentPosition - 2; i < currentPosition + 2; i++) {
                try {
                    if (id.equals(adapter.getItem(i).getChapterId())) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * 加载下一章内容
     *
     * @param nextPage 是否翻到下一页
     */
    private void loadNextChapters(final boolean nextPage) {
        // Called on the caller's thread before the task is queued, so the pager state changes
        // right away even though the load runs later.
        setScrollEnabled(true);
        final ChapterBean currentChapterBean = getChapterBean(chapterId);
        if (currentChapterBean != null) {
            FifoTaskScheduler.getInstance().execute(new Runnable() {
                public void run() {
                    pageLock.writeLock().lock();
                    setScrollEnabled(true);
                    final List<BookChapter> chapters = new ArrayList<BookChapter>();
                    // The chapter to append is the next one after chapterId.
                    String nextChapterId = currentChapterBean.getNid();
                    if (!BookshelfManager.getInstance().isInvalidChapterId(nextChapterId)) {
                        ChapterBean chapterBean = getChapterBean(nextChapterId);
                        if (chapterBean != null) {
                            boolean isLoadAgain = false;
                            // If the chapter after the next one has an invalid id, the next
                            // chapter is downloaded once and its bean fetched again before paging.
                            if (BookshelfManager.getInstance().isInvalidChapterId(chapterBean.getNid())
                                    && !reloadPending && !loadingDisabled) {
                                reloadPending = true;
                                isLoadAgain = true;
                            }
                            if (isLoadAgain) {
                                beginLoading();
                                Boolean downloaded = BookChapterManager.downloadChapter(novelId, nextChapterId);
                                if (downloaded) {
                                    chapterBean = getChapterBean(nextChapterId);
                                }
                                endLoading();
                            }
                            // Pages are built when isChapterReady reports false. Otherwise the
                            // chapter is downloaded first, and a failed download only shows a
                            // toast, so nothing is appended.
                            if (!BookshelfManager.getInstance().isChapterReady(chapterBean, false)) {
                                chapters.addAll(buildChapterPages(chapterBean));
                            } else {
                                beginLoading();
                                Boolean downloaded = BookChapterManager.downloadChapter(novelId, nextChapterId);
                                if (downloaded) {
                                    chapters.addAll(buildChapterPages(chapterBean));
                                } else {
                                    showToast(ResourceUtils.getString(context, R.string.tips_loadfaild_reload_txt));
                                }
                                endLoading();
                            }
                        }
                    }

                    // 必须强制在主线程里使用adapter
                    loading = true;
                    // Appends at the end. When nextPage is true it steps one position forward,
                    // which lands on the first new page if the caller was on the old last page.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            try {
                                if (chapters.size() > 0) {
                                    adapter.addAll(chapters);
                                    adapter.notifyDataSetChanged();
                                    if (nextPage) {
                                        int next = viewPager.getCurrentPosition() + 1;
                                        if (adapter.getDataCount() > next) {
                                            viewPager.scrollToPosition(next);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                loading = false;
                                setScrollEnabled(false);
                            }
                        }
                    });
                    // 在加载完成后解锁用户操作
                    do {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (loading);
                    pageLock.writeLock().unlock();
                }
            });
        } else {
            setScrollEnabled(false);
        }
    }

    /**
     * 加载上一章内容
     *
     * @param prevPage 是否翻到上一页
     */
    private void loadPreviousChapters(final boolean prevPage) {
        // One-shot skip set by onLayoutChanged, so a top-reached event right after a layout change
        // doesn't prepend a chapter.
        if (skipNextRefresh) {
            skipNextRefresh = false;
            return;
        }
        setScrollEnabled(true);
        final ChapterBean currentChapterBean = getChapterBean(chapterId);
        if (currentChapterBean != null) {
            FifoTaskScheduler.getInstance().execute(new Runnable() {
                public void run() {
                    pageLock.writeLock().lock();
                    setScrollEnabled(true);
                    final List<BookChapter> chapters = new ArrayList<BookChapter>();
                    // The chapter to prepend is the one before chapterId.
                    String prevChapterId = currentChapterBean.getPid();
                    ChapterBean chapterBean = null;
                    if (!BookshelfManager.getInstance().isInvalidChapterId(prevChapterId)) {
                        chapterBean = getChapterBean(prevChapterId);
                        if (chapterBean != null) {
                            if (!BookshelfManager.getInstance().isChapterReady(chapterBean, false)) {
                                chapters.addAll(buildChapterPages(chapterBean));
                            } else {
                                beginLoading();
                                Boolean downloaded = BookChapterManager.downloadChapter(novelId, prevChapterId);
                                if (downloaded) {
                                    chapters.addAll(buildChapterPages(chapterBean));
                                } else {
                                    showToast(ResourceUtils.getString(context, R.string.tips_loadfaild_reload_txt));
                                }
                                endLoading();
                            }
                        }
                    }

                    // 必须强制在主线程里使用adapter
                    loading = true;
                    mainHandler.post(new Runnable() {
                        public void run() {
                            try {
                                if (chapters.size() > 0) {
                                    adapter.addAllFirst(chapters);
                                    adapter.notifyDataSetChanged();
                                    // After prepending n pages, n is the old position 0 and n - 1
                                    // is the last page of the new chapter. For example, 8 pages
                                    // with prevPage true scroll to 7.
                                    int prevPageCount = chapters.size();
                                    if (prevPage) {
                                        prevPageCount = prevPageCount - 1;
                                    }
                                    if (adapter.getDataCount() > prevPageCount) {
                                        viewPager.scrollToPosition(prevPageCount);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                setScrollEnabled(false);
                                loading = false;
                            }
                        }
                    });
                    // 在加载完成后解锁用户操作
                    do {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (loading);
                    pageLock.writeLock().unlock();
                }
            });
        } else {
            setScrollEnabled(false);
        }
    }

    /**
     * Posted so the toast is shown from the main thread even when a worker calls this.
     */
    private void showToast(final String message) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ToastUtils.show(context, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * True for a null values list, an empty chapter name, no values, or a first value of
     * LOAD_FAILED. If any call throws, for example on a null page, it returns false.
     */
    private boolean isEmptyOrFailed(BookChapter vPage) {
        boolean flag = true;
        try {
            if (vPage.getValues() == null) {
                flag = true;
            } else if (TextUtils.isEmpty(vPage.getChapterName())) {
                flag = true;
            } else {
                flag = vPage.getValues().size() <= 0 ? true : vPage.getValues().get(0).equals("LOAD_FAILED");
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Fixed margins of 15 dp and 30 dp plus the configured ad padding, converted once to pixels.
     */
    private void initScreenMetrics() {
        DisplayMetrics dm = getScreenMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        horizontalMargin = DisplayUtils.dpToPxRounded(15); // 左右间距
        verticalMargin = DisplayUtils.dpToPxRounded(30);  // 上下间距

        horizontalPadding = DisplayUtils.dpToPxRounded(15); // 内容左右间距
        verticalPadding = DisplayUtils.dpToPxRounded(30);  // 内容上下间距

        // 插页广告高度
        adHeight = AdConfig.getInstance().getAdPaddingPx();
    }

    /**
     * Publishes the size to PageSizeHolder, so other components see the same area this presenter
     * uses for paginating.
     */
    private void updateContentSize() {
        contentWidth = screenWidth - horizontalMargin * 2;
        contentHeight = screenHeight - verticalMargin * 2;
        PageSizeHolder.getInstance().setSize(contentWidth, contentHeight);
    }

    /**
     * getRealMetrics reports the full display size, including areas taken by system bars.
     */
    private DisplayMetrics getScreenMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        ((AppCompatActivity) context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    /**
     * 获取章节信息
     *
     * @param pid
     * @return
     */
    private ChapterBean getChapterBean(String pid) {
        // Any failure, including a context of another type, yields null, and every caller checks
        // for that.
        ChapterBean chapterBean = null;
        try {
            chapterBean = ((BookReadActivity) context).getChapter(pid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapterBean;
    }

    /**
     * 判断当前页是否是本章节最后一页
     *
     * @param chapter
     * @return
     */
    private boolean isLastPageOfChapter(BookChapter chapter) {
        // A chapter of one page never counts as being on its last page. For example, allPage 1 and
        // readPage 1 gives false, while 4 and 4 gives true.
        return chapter.getAllPage() > 1 &&
                chapter.getReadPage() == chapter.getAllPage();
    }

    private void setScrollEnabled(boolean canScroll) {
        viewPager.setScrollEnabled(canScroll);
    }

    private void beginLoading() {
        try {
            ((BookReadActivity) context).showLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void endLoading() {
        try {
            ((BookReadActivity) context).hideLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter-level child clicks: the reload button asks the activity to reload, and the ad close
     * button marks the insert ad as closed and redraws every page.
     */
    private void bindAdapterListeners() {
        if (adapter != null) {
            adapter.setOnChildClickListener(R.id.item_read_error_reload_bt, new BaseRecyclerAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(View itemView, View childView, Integer position) {
                    try {
                        ((BookReadActivity) context).reloadChapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            adapter.setOnChildClickListener(R.id.adview_close_bt, new BaseRecyclerAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(View itemView, View childView, Integer position) {
                    try {
                        AdConfig.getInstance().insertRectClosed = true;
                        refreshAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Delegates to the cache for the sample text of one page of chapter cid.
     */
    public String getPageText(String cid, int page) {
        return chapterCache.getPageSample(cid, page);
    }

    /**
     * 布局发生变化时重置宽高等数据
     */
    public void onLayoutChanged() {
        // Recomputes the content area from the current display and makes the next previous-chapter
        // load a no-op. Unlike onSizeChanged it doesn't reset the page view.
        skipNextRefresh = true;
        DisplayMetrics dm = getScreenMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        updateContentSize();
    }

    /**
     * 加载当前页面
     *
     * @param rPage 页码，100 时从第 0 页加载
     */
    public void loadPageAt(final int rPage) {
        // 100 means "first page" and leaves scrollToLastPage as it is; any other value sets the
        // page and clears scrollToLastPage.
        if (100 == rPage) {
            readPage = 0;
        } else {
            scrollToLastPage = false;
            readPage = rPage;
        }

        // Called from the main looper, the load is moved to the scheduler, because the loaders
        // wait for the main thread; from a worker it runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            FifoTaskScheduler.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    loadChapters();
                }
            });
        } else {
            loadChapters();
        }
    }

    /**
     * 尺寸变化时更新界面布局
     *
     * @param w 宽
     * @param h 高
     */
    public void onSizeChanged(int w, int h) {
        // Takes the new view size as the screen size and resets the page-turn layout, so later
        // paginations use it.
        screenWidth = w;
        screenHeight = h;
        updateContentSize();
        if (pageView != null) {
            pageView.resetLayout();
        }
    }

    /**
     * 刷新界面
     *
     * @param view
     * @param reset
     */
    public void refreshPageView(View view, boolean reset) {
        // With reset false the view is rebound to currentChapter before the page-turn view
        // redraws; with reset true only the redraw happens.
        if (!reset) {
            bindChapterView(view, this.currentChapter);
        }
        pageView.invalidate();
    }

    /**
     * 设置pageView
     *
     * @param pageView
     */
    public void setPageView(PageView pageView) {
        this.pageView = pageView;
    }

    /**
     * Creates a fresh adapter and registers another scroll listener on each call, so it has to
     * come before any load and is meant to be called once per pager.
     */
    public void setViewPager(RecyclerViewPager pager) {
        viewPager = pager;
        adapter = new ChapterAdapter(context, viewPager);
        bindAdapterListeners();
        viewPager.addScrollListener(new RecyclerViewPager.ScrollListener() {

            @Override
            public void onTopReached() {
                //上一章
                if (viewPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.vertical) {
                    // In vertical mode, reaching the top prepends the previous chapter without
                    // moving the page.
                    loadPreviousChapters(false);
                }
            }

            @Override
            public void onBottomReached() {
                //下一章
                if (viewPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.vertical) {
                    // In vertical mode, reaching the bottom appends the next chapter without
                    // moving the page.
                    loadNextChapters(false);
                }
            }

            @Override
            public void onPageScrolled(final int position, boolean settled, boolean lookAhead) {
                // Inside the listener this is the listener object, so this block uses a different
                // monitor from the presenter's methods.
                synchronized (this) {
                    // While a follow-up flag is set, position 0 is ignored, because that is where
                    // a fresh load first lands before its follow-up call runs.
                    if (!(prevPageOnLoad || showPageOnLoad || nextPageOnLoad) || position != 0) {
                        if (position >= 0 && position < adapter.getDataCount()) {
                            final BookChapter chapter = adapter.getItem(position);
                            if (chapter != null) {
                                readPage = chapter.getReadPage();
                                chapterId = chapter.getChapterId();
                                final ChapterBean chapterBean = getChapterBean(chapterId);
                                if (chapterBean != null) {
                                    try {
                                        scrollToLastPage = false;
                                        // Moving by look-ahead out of the first page of the
                                        // chapter last seen into the chapter before it marks
                                        // scrollToLastPage, so a reload opens on that chapter's
                                        // last page.
                                        if (lookAhead && chapterBean.getNid().equals(lastChapterId) && lastReadPage == 1) {
                                            scrollToLastPage = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    lastChapterId = chapterId;
                                    lastReadPage = readPage;

                                    // A programmatic scroll consumes the flag and skips both the
                                    // check and the saving of the read record below.
                                    if (suppressNextLoad) {
                                        suppressNextLoad = false;
                                    } else {
                                        // 检查并加载章节
                                        FifoTaskScheduler.getInstance().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (viewPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.horizontal) {
                                                        onHorizontalPageChanged(chapterBean, position, chapter);
                                                    } else {
                                                        onVerticalPageChanged(chapterBean, position, chapter);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        // Stores the new reading position with the activity and on
                                        // the shelf, then tells the activity the chapter has
                                        // changed.
                                        try {
                                            ((BookReadActivity) context).setReadPosition(chapterId, chapter.getChapterName(), readPage);
                                            ((BookReadActivity) context).onChapterChanged(chapter);
                                            BookshelfManager.getInstance().saveReadRecord(novelId, chapterId, chapter.getChapterName(), readPage);
                                            ((BookReadActivity) context).jumpToChapter(chapter.getChapterId());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageSettled(int position) {
                // Once the pager settles, the read position is updated from the page there and
                // speech resumes.
                if (position >= 0 && position < adapter.getDataCount()) {
                    BookChapter chapter = adapter.getItem(position);
                    if (chapter != null) {
                        chapterId = chapter.getChapterId();
                        readPage = chapter.getReadPage();
                        ((BookReadActivity) context).setReadPosition(chapterId, chapter.getChapterName(), readPage);
                        ((BookReadActivity) context).resumeSpeech();
                    }
                }
            }
        });
    }

    /**
     * Only records the ids; nothing loads until loadPageAt or a loader runs.
     */
    public void setChapter(String novelId, String chapterId) {
        this.novelId = novelId;
        this.chapterId = chapterId;
    }

    /**
     * 加载章节
     *
     * @param novelId
     * @param chapterId
     * @param chapterName
     */
    public void loadContent(String novelId, String chapterId, String chapterName) {
        // Uses the current readPage as the target page.
        loadContentAtPage(novelId, chapterId, chapterName, readPage);
    }

    /**
     * Paginates a chapter into chapterCache for the current content size, looking up the chapter
     * name on the shelf when none is given. Any failure is printed, not thrown.
     */
    public void loadContentAtPage(String novelId, String chapterId, String chapterName, int page) {
        try {
            readPage = page;
            if (TextUtils.isEmpty(chapterName)) {
                chapterName = BookshelfManager.getInstance().getChapterName(novelId, chapterId);
            }
            chapterCache.load(novelId, chapterId, chapterName, contentWidth, contentHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置加载完成后是否调用 showPage
     *
     * @param showPageOnLoad
     */
    public void setShowPageOnLoad(boolean showPageOnLoad) {
        this.showPageOnLoad = showPageOnLoad;
    }

    public BookChapter getChapter(int index) {
        return adapter.getItem(index);
    }

    /**
     * Unlike isEmptyOrFailed, this only reports a real failure marker: null or empty values and a
     * null chapter give false.
     */
    public boolean isLoadFailed(BookChapter chapter) {
        boolean result = false;
        try {
            if (chapter.getValues() != null && chapter.getValues().size() > 0) {
                if (chapter.getValues().get(0).equals("LOAD_FAILED")) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 刷新当前Adapter数据
     */
    public void refreshAdapter() {
        // The lock only covers posting; the notify itself runs later on the main thread, and only
        // when the adapter has items.
        synchronized (uiLock) {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (adapter != null && adapter.getDataCount() > 0) {
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * 利用Adapter设置当前
     *
     * @param position
     */
    public void setCurrentChapterAt(int position) {
        // Out-of-range positions are ignored. A valid one also stops the page-turn animation.
        try {
            if (position >= 0 && position < adapter.getDataCount()) {
                currentChapter = adapter.getItem(position);
                pageView.setAnimating(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置加载完成后是否调用 nextPage
     *
     * @param isOnLoadEnd
     */
    public void setNextPageOnLoad(boolean isOnLoadEnd) {
        this.nextPageOnLoad = isOnLoadEnd;
    }

    /**
     * 设置加载完成后是否调用 prevPage
     *
     * @param isOnLoadEnd
     */
    public void setPrevPageOnLoad(boolean isOnLoadEnd) {
        this.prevPageOnLoad = isOnLoadEnd;
    }

    /**
     * 刷新Adapter中当前章节内容
     */
    public void refreshCurrentChapter() {
        // Re-renders only the page at the pager's current position, on the main thread.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int position = viewPager.getCurrentPosition();
                        if (position >= 0 && position < adapter.getDataCount()) {
                            BookChapter chapter = adapter.getItem(position);
                            adapter.refreshPage(chapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void reloadCurrentChapter() {
        // The whole cache is cleared, so every chapter in the rebuilt list is paginated again.
        // Because loadPageAt runs on this worker, the load runs inline.
        FifoTaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                setScrollEnabled(true);
                try {
                    beginLoading();
                    clearChapterCache();
                    loadPageAt(readPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 是否竖版
     *
     * @param verticalMode
     */
    public void setVerticalMode(boolean verticalMode) {
        // Also switches the adapter's inline ads; it needs setViewPager to have created the
        // adapter first.
        this.verticalMode = verticalMode;
        adapter.setInlineAdEnabled(verticalMode);
    }

    /**
     * 是否开启语音功能
     *
     * @param canVoice
     */
    public void setVoiceEnabled(boolean canVoice) {
        viewPager.setVoice(canVoice);
    }

    public boolean canScrollPage() {
        return viewPager.isScrollable();
    }

    /**
     * 滚动到当前
     */
    public void scrollToCurrent() {
        // Scrolls to the position the pager already reports, which snaps the view back onto it.
        viewPager.scrollToPosition(viewPager.getCurrentPosition());
    }

    /**
     * 设置是否禁用刷新
     *
     * @param disabled
     */
    public void setLoadingDisabled(boolean disabled) {
        this.loadingDisabled = disabled;
    }

    /**
     * 下一页
     */
    public void nextPage() {
        // Same as moveToNextPage without smooth scrolling.
        moveToNextPage(false);
    }

    /**
     * 上一页
     */
    public void previousPage() {
        // Inside the list it steps back one item; on the first item it prepends the previous
        // chapter and lands on that chapter's last page, unless the activity reports the last
        // chapter.
        try {
            int position = viewPager.getCurrentPosition();
            if (position > 0) {
                viewPager.scrollToPosition(position - 1);
            } else {
                if (!((BookReadActivity) context).isLastChapter()) {
                    loadPreviousChapters(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移动到下一页
     *
     * @param smooth
     */
    public void moveToNextPage(boolean smooth) {
        // On the last item it either opens the end page or appends the next chapter and then steps
        // onto its first page; otherwise it scrolls one item forward, smoothly when asked.
        try {
            int position = viewPager.getCurrentPosition();
            if (position == adapter.getDataCount() - 1) {
                // 如果点击下一页时，当前位为最后一页，获取下一章面的第一页
                if (((BookReadActivity) context).isLastPage(true)) {
                    ((BookReadActivity) context).openEndPage();
                } else {
                    // 加载下一章内容
                    loadNextChapters(true);
                }
            } else {
                if (smooth) {
                    viewPager.smoothScrollToPosition(position + 1);
                } else {
                    viewPager.scrollToPosition(position + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * With the bottom banner on, the page keeps its height free.
     */
    public void setAdEnabled(boolean enabled) {
        // Takes effect in the next bindChapterView, where vertical mode adds this height to the
        // page-number row.
        adHeight = enabled ? AdConfig.getInstance().getAdPaddingPx() : 0;
    }

    /**
     * The reader is closing: the ads of the pages go.
     */
    public void release() {
        // Has the adapter remove the ads of its pages.
        if (adapter != null) {
            adapter.destroyAds();
        }
    }

    /**
     * 清除缓存
     */
    public void clearChapterCache() {
        // Drops every cached pagination, so buildChapterPages has to request each chapter again.
        chapterCache.clearCache();
    }

    /**
     * 重新加载内容
     */
    public void reloadIfMissing() {
        // Reloads around readPage when the current page's chapter has no content or the page is
        // empty or failed.
        synchronized (uiLock) {
            try {
                int position = viewPager.getCurrentPosition();
                if (position >= 0 && position < adapter.getDataCount()) {
                    boolean reload = false;
                    BookChapter chapter = adapter.getItem(position);
                    if (chapter != null) {
                        ChapterBean bean = getChapterBean(chapter.getChapterId());
                        if (!bean.isHasContent()) {
                            reload = true;
                        }
                    }
                    if (reload || isEmptyOrFailed(chapter)) {
                        // 重新加载当前页
                        loadPageAt(readPage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 重置Adapter
     */
    public void clearAdapterItems() {
        // Removes every page from the adapter.
        if (adapter != null) {
            adapter.clear();
        }
    }

    /**
     * 清空Page翻页效果
     */
    public void clearPageView() {
        // Clears whatever page the page-turn view holds.
        if (pageView != null) {
            pageView.clearPage();
        }
    }

    /**
     * 滚动到上一章
     */
    public void scrollToParentChapter() {
        // Moves to the first page of the previous chapter: it uses a copy already in the list when
        // there is one, and otherwise prepends that chapter and jumps to position 0.
        if (adapter != null) {
            final int position = viewPager.getCurrentPosition();
            if (position >= 0 && position < adapter.getDataCount()) {
                final BookChapter chapter = adapter.getItem(position);
                if (chapter != null) {
                    FifoTaskScheduler.getInstance().execute(new Runnable() {
                        public void run() {
                            pageLock.writeLock().lock();
                            setScrollEnabled(true);
                            final List<BookChapter> chapters = new ArrayList<BookChapter>();
                            String currId = chapter.getChapterId();
                            int currPosition = viewPager.getCurrentPosition();
                            ChapterBean currentChapterBean = getChapterBean(currId);
                            if (currentChapterBean != null) {
                                String pid = currentChapterBean.getPid();
                                if (!BookshelfManager.getInstance().isInvalidChapterId(pid)) {
                                    boolean isFound = false;
                                    try {
                                        // Searches backward from the current position for page 1
                                        // of the previous chapter; the first match is the nearest
                                        // one.
                                        for (int i = currPosition; i >= 0; i--) {
                                            BookChapter page = adapter.getItem(i);
                                            if (page.getChapterId().equals(currentChapterBean.getPid()) && page.getReadPage() == 1) {
                                                final int scrollPage = i;
                                                isFound = true;
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        viewPager.scrollToPosition(scrollPage);
                                                        setCurrentChapterAt(scrollPage);
                                                        setScrollEnabled(false);
                                                    }
                                                });
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // A match only needs the scroll posted above, so the lock is
                                    // given back here and the method returns.
                                    if (isFound) {
                                        pageLock.writeLock().unlock();
                                        return;
                                    }

                                    ChapterBean parentBean = getChapterBean(currentChapterBean.getPid());
                                    if (parentBean != null) {
                                        // The previous chapter becomes the anchor at its first
                                        // page, and the activity's read position is updated before
                                        // the list changes.
                                        chapterId = parentBean.getOid();
                                        readPage = 0;
                                        if (viewPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.horizontal) {
                                            if (!BookshelfManager.getInstance().isChapterReady(parentBean, false)) {
                                                chapters.addAll(buildChapterPages(parentBean));
                                            } else {
                                                chapters.add(createChapter(parentBean));
                                            }
                                        } else {
                                            if (!BookshelfManager.getInstance().isChapterReady(parentBean, false)) {
                                                chapters.addAll(buildChapterPages(parentBean));
                                            } else {
                                                chapters.add(createChapter(parentBean));
                                            }
                                        }
                                        // 阅读记录
                                        ((BookReadActivity) context).setReadPosition(chapterId, parentBean.getName(), readPage);
                                    }
                                }
                            }
                            // 必须强制在主线程里使用adapter
                            loading = true;
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        if (chapters.size() > 0) {
                                            adapter.addAllFirst(chapters);
                                            adapter.notifyDataSetChanged();
                                            // Position 0 is the first prepended page, which is the
                                            // start of the previous chapter.
                                            viewPager.scrollToPosition(0);
                                            setCurrentChapterAt(0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        loading = false;
                                        setScrollEnabled(false);
                                    }
                                }
                            });
                            // 在加载完成后解锁用户操作
                            do {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } while (loading);
                            // Released only after the main thread has applied the prepend.
                            pageLock.writeLock().unlock();
                        }
                    });
                }
            }
        }
    }

    /**
     * 滚动到下一章
     */
    public void scrollToNextChapter() {
        // Moves to the first page of the next chapter: it uses a copy already in the list when
        // there is one, and otherwise appends that chapter and jumps to its start.
        if (adapter != null) {
            final int position = viewPager.getCurrentPosition();
            if (position >= 0 && position < adapter.getDataCount()) {
                final BookChapter chapter = adapter.getItem(position);
                if (chapter != null) {
                    FifoTaskScheduler.getInstance().execute(new Runnable() {
                        public void run() {
                            pageLock.writeLock().lock();
                            setScrollEnabled(true);
                            final List<BookChapter> chapters = new ArrayList<BookChapter>();
                            int pageCount = chapter.getAllPage();
                            String currId = chapter.getChapterId();
                            ChapterBean currentChapterBean = getChapterBean(currId);
                            if (currentChapterBean != null) {
                                String nid = currentChapterBean.getNid();
                                if (!BookshelfManager.getInstance().isInvalidChapterId(nid)) {
                                    boolean isFound = false;
                                    try {
                                        // Looks forward up to pageCount + 2 positions, enough to
                                        // pass the rest of the current chapter. For example, a
                                        // 10-page chapter checks offsets 0 to 11, and the first
                                        // match is the next chapter's first page.
                                        for (int i = 0; i < pageCount + 2; i++) {
                                            int scroll = viewPager.getCurrentPosition() + i;
                                            if (scroll <= adapter.getDataCount()) {
                                                BookChapter page = adapter.getItem(scroll);
                                                if (page.getChapterId().equals(currentChapterBean.getNid())) {
                                                    final int scrollPage = scroll;
                                                    isFound = true;
                                                    mainHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            viewPager.scrollToPosition(scrollPage);
                                                            setCurrentChapterAt(scrollPage);
                                                            setScrollEnabled(false);
                                                        }
                                                    });
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (isFound) {
                                        pageLock.writeLock().unlock();
                                        return;
                                    }

                                    ChapterBean nextBean = getChapterBean(currentChapterBean.getNid());
                                    if (nextBean != null) {
                                        // The next chapter becomes the anchor at its first page,
                                        // and the activity's read position is updated before the
                                        // append.
                                        chapterId = nextBean.getOid();
                                        readPage = 0;
                                        if (viewPager.getViewPagerType() == RecyclerViewPager.ViewPagerType.horizontal) {
                                            if (!BookshelfManager.getInstance().isChapterReady(nextBean, false)) {
                                                chapters.addAll(buildChapterPages(nextBean));
                                            } else {
                                                chapters.add(createChapter(nextBean));
                                            }
                                        } else {
                                            if (!BookshelfManager.getInstance().isChapterReady(nextBean, false)) {
                                                chapters.addAll(buildChapterPages(nextBean));
                                            } else {
                                                chapters.add(createChapter(nextBean));
                                            }
                                        }
                                        // 阅读记录
                                        ((BookReadActivity) context).setReadPosition(chapterId, nextBean.getName(), readPage);
                                    }
                                }
                            }
                            // 必须强制在主线程里使用adapter
                            loading = true;
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        if (chapters.size() > 0) {
                                            adapter.addAll(chapters);
                                            adapter.notifyDataSetChanged();

                                            // Index of the first appended page. For example, 7
                                            // pages appended to reach 20 items give 13.
                                            int scrollPage = adapter.getDataCount() - chapters.size();
                                            if (adapter.getDataCount() > scrollPage) {
                                                viewPager.scrollToPosition(scrollPage);
                                                setCurrentChapterAt(scrollPage);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        loading = false;
                                        setScrollEnabled(false);
                                    }
                                }
                            });
                            // 在加载完成后解锁用户操作
                            do {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } while (loading);
                            pageLock.writeLock().unlock();
                        }
                    });
                }
            }
        }
    }

    /**
     * 生成章节描述
     *
     * @param chapterBean
     * @return
     */
    private BookChapter createChapter(ChapterBean chapterBean) {
        BookChapter chapter = new BookChapter();
        chapter.setNovelid(novelId);
        chapter.setChapterId(chapterBean.getOid());
        chapter.setChapterName(chapterBean.getName());
        chapter.setValues(null);
        chapter.setAllPage(1);
        chapter.setReadPage(1);
        return chapter;
    }

    /**
     * 生成章节页面列表
     *
     * @param chapterBean
     * @return
     */
    private List<BookChapter> buildChapterPages(ChapterBean chapterBean) {
        // Returns one BookChapter per non-empty cached page, numbered 1 to n with allPage n. An
        // empty chapter name gives an empty list, and a cache that stays null after loading gives
        // a single placeholder.
        List<BookChapter> chapters = new ArrayList<BookChapter>();
        if (chapterBean != null) {
            String chapterName = chapterBean.getName();
            if (!TextUtils.isEmpty(chapterName)) {
                if (chapterBean != null) {
                    String id = chapterBean.getOid();
                    List<Vector> cacheList = this.chapterCache.getPages(id);
                    // When the chapter has no cached pages, or its first cached page is empty,
                    // pagination is requested again before the cache is read.
                    if (cacheList == null || cacheList.size() == 0) {
                        // 没有缓存的页面
                        try {
                            // Passes readPage through, and loadContentAtPage writes it back to the
                            // same field.
                            loadContentAtPage(chapterBean.getNovelId(), id, chapterName, readPage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Vector<String> cacheFirst = cacheList.get(0);
                        if (cacheFirst == null || cacheFirst.size() == 0) {
                            // 这一页里面东西丢了
                            try {
                                loadContentAtPage(chapterBean.getNovelId(), id, chapterName, readPage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    cacheList = this.chapterCache.getPages(id);
                    if (cacheList != null) {
                        List<Vector<String>> list = new ArrayList<Vector<String>>();
                        // Empty or null pages are dropped before numbering. For example, 5 cached
                        // entries with one empty give pages 1 to 4, each with allPage 4.
                        for (Vector<String> arr : cacheList) {
                            if (arr != null && arr.size() > 0) {
                                list.add(arr);
                            }
                        }
                        BookChapter chapter = null;
                        int pageSize = list.size();
                        int i = 0;
                        for (Vector<String> vector : list) {
                            i++;
                            chapter = new BookChapter();
                            chapter.setNovelid(chapterBean.getNovelId());
                            chapter.setChapterId(id);
                            chapter.setChapterName(chapterName);
                            chapter.setUrl(chapterBean.getUrl());
                            chapter.setValues(vector);
                            chapter.setAllPage(pageSize);
                            chapter.setReadPage(i);
                            chapters.add(chapter);
                        }
                    } else {
                        chapters.add(createChapter(chapterBean));
                    }
                }
            }
        }
        return chapters;
    }
    /**
     * A single page whose only value is LOAD_FAILED, which bindChapterView, isLoadFailed and
     * isEmptyOrFailed all recognise. With a null bean it uses chapterId and an empty name.
     */
    private BookChapter createFailedChapter(ChapterBean chapterBean) {
        BookChapter chapter = new BookChapter();
        chapter.setNovelid(novelId);
        chapter.setChapterId(chapterBean != null ? chapterBean.getOid() : chapterId);
        chapter.setChapterName(chapterBean != null ? chapterBean.getName() : "");
        Vector<String> value = new Vector<String>();
        value.add("LOAD_FAILED");
        chapter.setValues(value);
        chapter.setAllPage(1);
        chapter.setReadPage(1);
        return chapter;
    }
    //==========================================
    // 翻页效果
    //==========================================

    /**
     * 翻到下一页
     */
    public boolean moveToNextChapter() {
        // Returns true when it turned the page (and also after an exception), and false when it
        // could not. The uiLock and nextChapterPending keep a second call from starting a
        // next-chapter load while one is pending.
        synchronized (uiLock) {
            if (nextChapterPending) {
                return false;
            }
            try {
                int nextPage = viewPager.getCurrentPosition() + 1;
                if (nextPage > adapter.getDataCount()) {
                    return false;
                }
                // A null item means the list ends here, so the next page has to come from the next
                // chapter or the end page.
                BookChapter nextChapter = adapter.getItem(nextPage);
                if (nextChapter == null) {
                    if (((BookReadActivity) context).isLastPage(true)) {
                        ((BookReadActivity) (context)).openEndPage();
                        return false;
                    }
                    BookChapter current = adapter.getItem(viewPager.getCurrentPosition());
                    // Only on the last page of the current chapter, and not on a failure page, is
                    // the next chapter loaded. The turn animation starts right away.
                    if (current != null && (current.getAllPage() == 1 || current.getReadPage() == current.getAllPage())) {
                        if (current.getValues() != null
                                && "LOAD_FAILED".equals(current.getValues().get(0).toString())) {
                            // 加载失败
                            return false;
                        }
                        final int next = nextPage;
                        nextChapterPending = true;
                        // 加载下一章
                        loadNextChapters(true);
                        pageView.turnPage();
                        // Submitted to the scheduler after the load task; it then posts
                        // setCurrentChapterAt(next) to the main thread and clears the pending
                        // flag.
                        FifoTaskScheduler.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setCurrentChapterAt(next);
                                        nextChapterPending = false;
                                    }
                                });
                            }
                        });
                        // Reports false even though a turn was started, because the target page
                        // doesn't exist yet.
                        return false;
                    }
                }
                // Normal turn: the view moves, the previous page is kept for applyPendingMove, and
                // the turn animation runs.
                viewPager.scrollToPosition(nextPage);
                movingBackward = true;
                previousChapter = currentChapter;
                currentChapter = nextChapter;
                pageView.turnPage();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * 翻到上一页
     */
    public boolean moveToPreviousChapter() {
        synchronized (uiLock) {
            try {
                // At position 0, or with no item before it, there is nothing to turn to and false
                // is returned.
                int prevPage = this.viewPager.getCurrentPosition() - 1;
                if (prevPage >= 0) {
                    if (prevPage < this.adapter.getDataCount()) {
                        BookChapter prevChapter = this.adapter.getItem(prevPage);
                        if (prevChapter == null) {
                            return false;
                        } else {
                            // Mirror of the forward turn: the previous page is kept for
                            // applyPendingMove, and movingBackward false makes that method step
                            // forward again.
                            this.viewPager.scrollToPosition(prevPage);
                            this.movingBackward = false;
                            this.previousChapter = this.currentChapter;
                            this.currentChapter = prevChapter;
                            this.pageView.turnPage();
                            return true;
                        }
                    }
                    return false;
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * 撤销上一次翻页
     */
    public void applyPendingMove() {
        // Reverses the last turn. For example, a forward turn from 4 to 5 set movingBackward, so
        // this scrolls back to 4; a backward turn from 5 to 4 scrolls to 5.
        this.currentChapter = this.previousChapter;
        int current = this.viewPager.getCurrentPosition();
        if (this.movingBackward) {
            --current;
        } else {
            ++current;
        }

        this.viewPager.scrollToPosition(current);

        try {
            if (pageView != null) {
                // The page-turn view keeps its page only when the restored page is the last page
                // of its chapter; otherwise it is cleared.
                boolean lastPage = this.isLastPageOfChapter(this.currentChapter);
                if (!lastPage) {
                    pageView.clearPage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
