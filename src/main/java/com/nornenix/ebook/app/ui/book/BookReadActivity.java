/*
 * Runs the reading screen for one book. onCreate builds the views and a BookReadPresenter
 * (pageFactory) over a ChapterPager page cache, then loadBook resolves the book and start position
 * from the Intent on an AsyncTask thread. That thread waits in loadBookData until refreshPageSize
 * has measured the layout, then asks the presenter for the first page. Taps, flings and volume
 * keys become page turns or toggle the menu through the gesture code and the tap-zone fields
 * (screenWidth, screenHeight, sideZoneWidth, edgeZoneHeight), which the layout and ad code also
 * update. Auto reading and read-aloud are separate modes; each blocks volume-key paging and
 * changes how touches are handled. Bus events and the menu listener change theme, font, page type
 * and immersion.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.tts.client.SpeechSynthesizeBag;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.BannerAdManager;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.config.AppActions;
import com.nornenix.ebook.app.config.BookCacheManager;
import com.nornenix.ebook.app.config.DownloadManager;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.bookshelf.model.BookRepository;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.listener.ChapterSelectListener;
import com.nornenix.ebook.app.receiver.BatteryReceiver;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.tts.SpeechEngine;
import com.nornenix.ebook.app.tts.TtsPluginManager;
import com.nornenix.ebook.app.ui.NoBackBaseActivity;
import com.nornenix.ebook.app.ui.activity.ChangeSourceActivity;
import com.nornenix.ebook.app.ui.activity.CommentActivity;
import com.nornenix.ebook.app.ui.book.simulation.PageView;
import com.nornenix.ebook.app.ui.bookcity.BookMarkFragment;
import com.nornenix.ebook.app.ui.bookcity.ChapterListFragment;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ScreenAwakeHelper;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.BookPageTextView;
import com.nornenix.ebook.app.widget.BookTitleTextView;
import com.nornenix.ebook.app.widget.CacheDialog;
import com.nornenix.ebook.app.widget.DialogTips;
import com.nornenix.ebook.app.widget.InterceptTouchViewPager;
import com.nornenix.ebook.app.widget.ReadBookLayout;
import com.nornenix.ebook.app.widget.ScrollPaintView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.greenrobot.eventbus.EventBus;

/**
 * 阅读的主Activity
 */
public class BookReadActivity extends NoBackBaseActivity {


    /**
     * Static and shared by all reader instances. onDestroy removes only this instance's tasks from it.
     */
    protected static Handler uiHandler = new Handler();
    /**
     * Root reading layout. refreshPageSize and the size listener read its width and height,
     * captureScreen snapshots it for auto reading, and updatePadding gives it the top padding.
     */
    private ReadBookLayout readBookLayout;
    /**
     * Page-number strip shown in page type 1. loadAd makes it taller by adPadding for the bottom
     * banner, and closeListener shrinks it back.
     */
    private BookPageTextView slidePageView;
    /**
     * Inflated from a ViewStub by initScrollPaint the first time auto reading is toggled, so it is
     * null before that; onPause, onResume, updatePadding and the orientation handler check for
     * null.
     */
    private ScrollPaintView scrollPaintView;
    /**
     * True from startAutoRead until stopAutoRead. While set, dispatchTouchEvent skips the screen
     * timers, volume keys go to the system, and a voice init result starts nothing.
     */
    private boolean autoReading;
    /**
     * Page cache handed to pageFactory in initViews. refreshChapter and the CHANGE_SOURCE_KEY
     * event remove one chapter from it to force a fresh load, and onDestroy may clear it.
     */
    private ChapterPager chapterCache;
    /**
     * Holds the two halves of a long text that startSpeech sent as one batch. onSpeechFinished
     * removes one per finished segment and turns the page only once the list is empty.
     */
    private List<String> pendingSegments = new ArrayList<String>();
    private LinearLayout loadingLayout;
    private TextView loadingMsg;

    /**
     * Presenter that splits chapters into pages and drives bookListView and pageView; almost every
     * page, chapter and reload action in this class goes through it.
     */
    private BookReadPresenter pageFactory;
    private DrawerLayout drawerLayout;
    private RecyclerViewPager bookListView;
    private BookTitleTextView chapterNameView;


    // <editor-fold desc="目录">
    private LinearLayout novelDirsLayout;
    private TextView dirsTitle;
    /**
     * Its tag is "top" or "bottom" and records the catalogue scroll toggle state; initDirsView
     * starts it at "bottom", and onPageSelected rebuilds the icon from it when the catalogue tab
     * returns.
     */
    private ImageView dirsCollectionIcon;
    // 进行滑动处理的ViewPager
    private InterceptTouchViewPager dirsViewPager;
    private TextView cateTab;
    private TextView bookmarkTab;
    private ChapterListFragment cateFragment;
    private BookMarkFragment bookmarkFragment;

    /**
     * 章节列表选择监听
     */
    private ChapterSelectListener chapterSelectListener = new ChapterSelectListener() {

        // Opens the chosen chapter at page 0. chapterId is stored before setChapter, so later
        // calls such as showChapterTitle and isLastPage look up the new chapter.
        @Override
        public void onChapterSelected(String chapterId) {
            //重新开始PageFactory
            closeDrawer(GravityCompat.START);
            try {
                BookReadActivity.this.chapterId = chapterId;
                pageFactory.setChapter(getBookId(), BookReadActivity.this.chapterId);
                readPage = 0;
                pageFactory.loadPageAt(readPage);
                showChapterTitle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Like onChapterSelected, but it opens the given page instead of page 0, so readPage is
        // taken from the caller before the presenter loads it.
        @Override
        public void onChapterPageSelected(String chapterId, int page) {
            closeDrawer(GravityCompat.START);
            try {
                BookReadActivity.this.chapterId = chapterId;
                readPage = page;
                pageFactory.setChapter(getBookId(), BookReadActivity.this.chapterId);
                pageFactory.loadPageAt(readPage);
                showChapterTitle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 点击事件监听
     */
    private DebouncedClickListener dirsClickListener = new DebouncedClickListener() {
        // Handles the drawer's back arrow, its two tabs and the action icon. The icon's meaning
        // depends on the visible tab: it scrolls the catalogue on tab 0 and puts bookmarks into
        // edit mode on tab 1.
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.novel_dirs_back_image:
                    closeDrawer(GravityCompat.START);
                    break;
                case R.id.novel_dirs_actionbar_collection:
                    try {
                        // Tab index 0 is the catalogue and 1 the bookmarks, by the order
                        // initDirsAdapter adds the fragments.
                        if (dirsViewPager.getCurrentItem() == 0) {
                            // Each press flips the state: "bottom" scrolls to edge 0 and stores
                            // "top" with the ascending icon, and the next press scrolls to edge 1
                            // and stores "bottom" again.
                            if (dirsCollectionIcon.getTag().equals("top")) {
                                cateFragment.scrollToEdge(0);
                                dirsCollectionIcon.setImageResource(R.drawable.reader_category);
                                dirsCollectionIcon.setTag("bottom");
                            } else if (dirsCollectionIcon.getTag().equals("bottom")) {
                                cateFragment.scrollToEdge(1);
                                dirsCollectionIcon.setImageResource(R.drawable.reader_category_asc);
                                dirsCollectionIcon.setTag("top");
                            }
                        } else {
                            bookmarkFragment.enterEditMode();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.novel_dirs_tab_cate_layout:
                    dirsViewPager.setCurrentItem(0);
                    break;
                case R.id.novel_dirs_tab_bookmark_layout:
                    dirsViewPager.setCurrentItem(1);
                    break;
            }
        }
    };

    // </editor-fold>



    /**
     * 广告横幅
     */
    private AdConfig.CloseListener closeListener = new AdConfig.CloseListener() {
        // Called by the banner when it is closed. For type 41 it gives the banner's space back to
        // the page: the strip returns to plain toolbar height with no bottom padding, the banner
        // view is hidden, the presenter is told ads are off, and the page size and tap zones are
        // recomputed before the chapter is laid out again.
        @Override
        public void onClose(int adType) {
            switch (adType) {
                case 41:
                    AdConfig.getInstance().bannerBottomClosed = true;
                    adController.destroy();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, TOOLBAR_CONTENT_HEIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    slidePageView.setLayoutParams(params);
                    slidePageView.setPadding(TOOLBAR_CONTENT_SIDE_PADDING, 0, TOOLBAR_CONTENT_SIDE_PADDING, 0);
                    adViewLayout.setVisibility(View.GONE);
                    pageFactory.setAdEnabled(false);
                    // adEnabled is read again from AdConfig rather than set to false here, so
                    // refreshPageSize and the size listener subtract adPadding again only if the
                    // config still reports the banner as enabled.
                    adEnabled = AdConfig.getInstance().isBannerBottomEnabled();
                    // Adds back the height that refreshPageSize subtracted while the banner was
                    // shown. Example: a 1700 px page plus a 100 px ad padding gives 1800 px.
                    screenHeight = screenHeight + adPadding;
                    // Both divisions are int before the float assignment. Example: width 1000
                    // gives sideZoneWidth 333, not 333.33.
                    sideZoneWidth = screenWidth / 3;
                    edgeZoneHeight = screenHeight / 5;
                    pageFactory.onSizeChanged(screenWidth, screenHeight);
                    pageFactory.reloadCurrentChapter();
                    break;
            }
        }
    };


    /**
     * Registered in onStart for the three brightness settings and removed in onStop. A brightness
     * change made outside the app re-applies the reader's own brightness through
     * screenAwakeHelper.
     */
    private ContentObserver brightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form forwards with a null uri, so both callback forms end in the
            // same check below.
            onChange(selfChange, (Uri) null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            // Notifications flagged as self changes are skipped; only the others re-apply
            // brightness.
            if (!selfChange) {
                screenAwakeHelper.updateBrightness();
            }
        }
    };
    private BookReadMenuView readMenuView;
    /**
     * Set once a device with a navigation bar runs with read immersion, and never cleared. After
     * that, every non-fullscreen updatePadding gives the 25dp top padding.
     */
    private boolean statusBarPadded;
    /**
     * Pixels kept free at the top for the status bar. refreshPageSize and the size listener
     * subtract it from screenHeight, and updatePadding passes it to the layout, menu, drawer and
     * scroll view.
     */
    private int topPadding;
    /**
     * Set once in onCreate from ImmersiveHelper; updatePadding and onResume use it to decide
     * whether immersion applies.
     */
    private boolean hasNavBar;
    private Book book;
    /**
     * Usable page width in pixels, taken from readBookLayout. sideZoneWidth is a third of it.
     */
    private int screenWidth;
    /**
     * Usable page height after topPadding and, when ads are on, adPadding are subtracted. It is
     * volatile because loadBookData polls it from the loader thread until it is nonzero.
     */
    private volatile int screenHeight;
    /**
     * Page within chapterId that loadPageAt opens. It is reset to 0 whenever a chapter opens from
     * its start, and exitReader and the cache dialog save it with the shelf entry.
     */
    private int readPage;
    /**
     * Width of the left and right tap zones, a third of screenWidth.
     */
    private float sideZoneWidth;
    /**
     * Height of the top and bottom tap bands, a fifth of the height used when it was computed.
     */
    private float edgeZoneHeight;

    private String chapterId;
    private String chapterName;
    /**
     * True for an imported file book (collect file type 1). Reload, error report and caching are
     * refused for it, and import-progress messages are shown only for it.
     */
    private boolean localFile;
    /**
     * Created in loadBook; exitReader and the cache button use it to find, add or check shelf
     * entries.
     */
    private CollectRepository shelfManager;
    private ScreenAwakeHelper screenAwakeHelper;
    /**
     * 加载章节的起始时间，防止加载过快
     */
    private long loadStartTime;
    private View adViewLayout;
    /**
     * Created only by loadAd when a banner config exists, so it stays null when ads are off;
     * onPause, onResume and onDestroy check for that.
     */
    private BannerAdManager adController;
    private CollectBook collectBook;
    /**
     * Set by startSpeech once the engine accepts text and cleared only by stopVoice. While set,
     * touches on the list only toggle the voice menu, and volume keys are not used for paging.
     */
    private boolean speaking;
    /**
     * 当前朗读文本
     */
    private String pendingText;


    /**
     * Page-curl view for page type 2, inflated from a ViewStub by initPageView the first time that
     * type is used. Other types never create it, so callers check it for null.
     */
    private PageView pageView;

    /**
     * Read once when the activity is created; closeListener may change it after the banner is
     * closed.
     */
    private boolean adEnabled = AdConfig.getInstance().isBannerBottomEnabled();
    /**
     * Side padding of the page strip, converted from 15dp once when the activity is created.
     */
    private int TOOLBAR_CONTENT_SIDE_PADDING = DisplayUtils.dpToPxRounded(15.0F);
    /**
     * Strip height without a banner; loadAd makes the strip adPadding taller than this.
     */
    private int TOOLBAR_CONTENT_HEIGHT = DisplayUtils.dpToPxRounded(30.0F);
    /**
     * Height reserved for the bottom banner, subtracted from screenHeight while adEnabled is true.
     */
    private int adPadding = AdConfig.getInstance().getAdPaddingPx();
    private BatteryReceiver batteryReceiver;
    /**
     * Page type to restore when auto reading ends; -1 means none is saved. toggleAutoRead saves
     * only when it is -1, so toggling twice keeps the user's original type, and stopAutoRead
     * restores it and resets the field to -1.
     */
    private int savedPageType = -1;


    private ScrollPaintView.ScrollPaintListener scrollPaintListener = new ScrollPaintView.ScrollPaintListener() {
        // Called when the scroll view finishes a pass over one page. It stops if auto reading was
        // turned off, at the book's last page, or when the next item has no usable text. Otherwise
        // it starts the next pass: auto-read type 0 snapshots the layout as the scroll image and
        // advances the list, and other types move the list one page and restart the scroll.
        @Override
        public void onScrollComplete() {
            if (!autoReading) {
                scrollPaintView.stop();
                return;
            }
            if (isLastPage(true)) {
                ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_auto_read_stop_last_page_txt));
                stopAutoRead();
                return;
            }
            try {
                // The item after the list's current position is the page that the next pass shows.
                // A missing chapter or LOAD_FAILED text ends auto reading with a toast instead of
                // scrolling into an empty page.
                BookChapter chapter = pageFactory.getChapter(bookListView.getCurrentPosition() + 1);
                if (chapter == null) {
                    ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_auto_read_failed_stop_txt));
                    stopAutoRead();
                    return;
                }
                String text = pageFactory.getPageText(chapter.getChapterId(), chapter.getReadPage());
                if (TextUtils.isEmpty(text) || "LOAD_FAILED".equals(text)) {
                    ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_auto_read_failed_stop_txt));
                    stopAutoRead();
                    return;
                }
            } catch (Exception e) {
                // An exception in these checks is only printed, and the next pass below still
                // starts.
                e.printStackTrace();
            }

            // The view is made invisible while the layout is captured and is shown again after
            // reset and before the scroll restarts and the list advances.
            if (BookshelfManager.getInstance().getAutoReadType() == 0) {
                scrollPaintView.setVisibility(View.INVISIBLE);
                scrollPaintView.setImage(captureScreen());
                scrollPaintView.reset();
                scrollPaintView.setVisibility(View.VISIBLE);
                scrollPaintView.start();
                pageFactory.nextPage();
                return;
            }
            pageFactory.moveToNextPage(true);
            scrollPaintView.reset();
            scrollPaintView.start();

        }


        @Override
        public void onScrollPlayStateChanged(boolean playing) {
            if (autoReading) {
                if (playing) {
                    if (readMenuView.isAutoReadMenuShowing()) {
                        readMenuView.hideAutoReadMenu();
                        scrollPaintView.start();
                        return;
                    }
                    readMenuView.showAutoReadMenu();
                    return;
                }
                readMenuView.hideAutoReadMenu();
            }
        }
    };

    /**
     * 语音回调接口
     */
    private SpeechEngine.SpeechListener voiceListener = new SpeechEngine.SpeechListener() {
        // Count of speech errors since the last finished utterance; onSpeechFinished resets it to
        // 0.
        private int ttsRetryCount;

        @Override
        public void onInitResult(boolean success, boolean popDialog) {
            synchronized (this) {
                    // Voice use is recorded on every init result, success or failure, before any
                    // check.
                    BookshelfManager.getInstance().recordVoiceUse();
                    if (BookReadActivity.this.destroyed) {
                        readMenuView.resetVoiceState();
                    } else if (!BookReadActivity.this.autoReading) {
                        if (success) {
                            if (popDialog) {
                                BookReadActivity.this.showTipDialog(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_recode_start_voice_txt), new DialogTips.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        startVoicePlayback();
                                    }
                                }, null, false);
                                return;
                            }
                            startVoicePlayback();
                            return;
                        }
                        ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_recode_tts_init_failed_txt));
                    }
            }
        }

        // Gets the page views ready for reading aloud and then speaks the text of readPage in
        // chapterId. Page type 1 first scrolls the list to its current item, page type 2 hides the
        // curl view, and the presenter is put into voice mode before the menu closes.
        private void startVoicePlayback() {
            if (BookshelfManager.getInstance().getPageType() == 1) {
                BookReadActivity.this.pageFactory.scrollToCurrent();
            } else if (BookshelfManager.getInstance().getPageType() == 2 && BookReadActivity.this.pageView != null) {
                BookReadActivity.this.pageView.setVisibility(View.INVISIBLE);
            }
            BookReadActivity.this.pageFactory.setVoiceEnabled(true);
            BookReadActivity.this.hideMenu();
            String text = BookReadActivity.this.pageFactory.getPageText(BookReadActivity.this.chapterId, BookReadActivity.this.readPage);
            BookReadActivity.this.startSpeech(text);
        }

        @Override
        public void onSpeechStart() {
        }

        @Override
        public void onSpeakProgress(String text, int position) {
            try {
                //释放头部一个字符
                if (BookReadActivity.this.pendingText.length() > 0) {
                    BookReadActivity.this.pendingText = BookReadActivity.this.pendingText.substring(1, BookReadActivity.this.pendingText.length());
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        @Override
        public void onSpeechError() {
            ttsRetryCount++;
            if (ttsRetryCount >= 3 || TextUtils.isEmpty(pendingText)) {
                return;
            }
            TtsPluginManager.getInstance().stop();
            startSpeech(pendingText);
        }

        @Override
        public void onSpeechFinished() {
            synchronized (this) {
                //初始化播放次数
                ttsRetryCount = 0;
                //移除已播放句子
                if (pendingSegments.size() > 0) {
                    pendingSegments.remove(0);
                    //读取下一句
                    if (pendingSegments.size() > 0) {
                        return;
                    }
                }

                // speaking is false only after stopVoice, so in that case only the engine is
                // stopped and no page is turned.
                if (speaking) {
                    if (isLastPage(true)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopVoice();
                            }
                        });
                        return;
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageFactory.nextPage();
                            }
                        });
                    }
                } else {
                    TtsPluginManager.getInstance().stop();
                }
            }
        }
    };
    /**
     * Set in onDestroy. It is volatile because the loader thread in loadBookData polls it to stop
     * waiting, and onInitResult reads it from the speech callback.
     */
    private volatile boolean destroyed;
    /**
     * System brightness setting keys watched by brightnessObserver, resolved in the instance
     * initializer below.
     */
    private final Uri brightnessModeUri;
    private final Uri brightnessUri;
    private final Uri autoBrightnessUri;
    /**
     * Keeps register and unregister paired, since onStart and onStop can run many times.
     */
    private boolean observerRegistered = false;
    /**
     * Creation time of this reader, posted on the bus as random_close_read_key in initViews.
     * onEventCallback closes this reader when a different value arrives, and onDestroy clears
     * chapterCache only when the last value received equals this one.
     */
    private long lastTickTime;
    /**
     * Last random_close_read_key value received; it stays 0 until such an event arrives.
     */
    private long lastEventTime;

    {
        brightnessModeUri = Settings.System.getUriFor("screen_brightness_mode");
        brightnessUri = Settings.System.getUriFor("screen_brightness");
        autoBrightnessUri = Settings.System.getUriFor("screen_auto_brightness_adj");
    }

    /**
     * Inflates the curl view at most once and links it with pageFactory in both directions.
     * canTouch lets a touch first close an open menu, then allows the curl view to act only when
     * the presenter reports it cannot scroll the page; center taps toggle the menu.
     */
    private void initPageView() {
        if (this.pageView == null) {
            this.pageView = (PageView) ((ViewStub) findViewById(R.id.read_pv_page)).inflate();
            this.pageView.initSize();
            this.pageFactory.setPageView(this.pageView);
            pageView.setPageFactory(this.pageFactory);
            applyBackgroundColor();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                this.pageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            this.pageView.setTouchListener(new PageView.TouchListener() {
                                               @Override
                                               public boolean canTouch() {
                                                   if (BookReadActivity.this.readMenuView.isMenuShowing()) {
                                                       BookReadActivity.this.readMenuView.hideMenu();
                                                       return false;
                                                   } else if (!BookReadActivity.this.pageFactory.canScrollPage()) {
                                                       return true;
                                                   } else {
                                                       return false;
                                                   }
                                               }

                                               // Always true, so the curl view never refuses a turn
                                               // on its own.
                                               @Override
                                               public boolean hasPrevPage() {
                                                   return true;
                                               }

                                               @Override
                                               public void onCancel() {

                                               }

                                               @Override
                                               public boolean hasNextPage() {
                                                   return true;
                                               }

                                               @Override
                                               public void onCenterClick() {
                                                   BookReadActivity.this.toggleMenu();
                                               }
                                           }
            );
        }
    }

    /**
     * Sets only the curl view's background. It uses the same order as applyReadBackground: night
     * mode, then eye-shield, then the stored color, except that a stored #000000 is used as is
     * here. Each named color maps to itself, and a color that fails to parse is printed and leaves
     * the view unchanged.
     */
    private void applyBackgroundColor() {
        try {
            if (PreferenceHelper.getInstance().getBoolean("nightMode", false)) {
                int color = Color.parseColor("#333333".trim());
                if (pageView != null) {
                    pageView.setBgColor(color);
                }
                return;
            } else if (PreferenceHelper.getInstance().getBoolean("SP_BOOK_EYESHIELD_KEY", false)) {
                int color = Color.parseColor("#00793F");
                if (pageView != null) {
                    pageView.setBgColor(color);
                }
                return;
            } else {
                String color = BookshelfManager.getInstance().getBgColor();
                if ("#1D1D1D".equals(color)) {
                    int color2 = Color.parseColor("#1D1D1D");
                    if (pageView != null) {
                        pageView.setBgColor(color2);
                        return;
                    }
                    return;
                } else if ("#333333".equals(color)) {
                    int color2 = Color.parseColor("#333333");
                    if (pageView != null) {
                        pageView.setBgColor(color2);
                        return;
                    }
                    return;
                } else if ("#00793F".equals(color)) {
                    int color2 = Color.parseColor("#00793F");
                    if (pageView != null) {
                        pageView.setBgColor(color2);
                        return;
                    }
                    return;
                } else if ("#00794F".equals(color)) {
                    int color2 = Color.parseColor("#00794F".trim());
                    if (pageView != null) {
                        pageView.setBgColor(color2);
                        return;
                    }
                    return;
                } else {
                    int color2 = Color.parseColor(color);
                    if (pageView != null) {
                        this.pageView.setBgColor(color2);
                        return;
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Works out topPadding, then applies it to every view that reserves it. Fullscreen always
     * gives 0; otherwise 25dp once statusBarPadded is set. Example: with a navigation bar and
     * immersion on, non-fullscreen gives 25dp; turning fullscreen on gives 0, and turning it off
     * again gives 25dp, because the flag stays set.
     */
    private void updatePadding() {
        if (this.hasNavBar) {
            if (ImmersiveHelper.isReadImmersion()) {
                this.statusBarPadded = true;
            }
            if (!ImmersiveHelper.isReadImmersion() || BookshelfManager.getInstance().isFullscreenMode()) {
                this.topPadding = 0;
            } else {
                this.topPadding = DisplayUtils.dpToPxRounded(25.0F);
            }
        }
        if (BookshelfManager.getInstance().isFullscreenMode()) {
            this.topPadding = 0;
        } else if (this.statusBarPadded) {
            this.topPadding = DisplayUtils.dpToPxRounded(25.0F);
        }
        if (this.readBookLayout != null) {
            this.readBookLayout.setPadding(0, this.topPadding, 0, 0);
        }
        this.readMenuView.applyTopPadding();
        updateDirsPadding();
        if (this.scrollPaintView != null) {
            this.scrollPaintView.setTopPadding(this.topPadding);
        }
    }

    /**
     * initViews calls updatePadding before initDirsView finds the drawer layout, so the first call
     * sees null and initDirsView calls this again.
     */
    private void updateDirsPadding() {
            if (this.novelDirsLayout != null) {
                this.novelDirsLayout.setPadding(0, this.topPadding, 0, 0);
            }
    }

    /**
     * Applies the screen-close mode to the keep-screen-on flag. Mode 0 turns it off now. Modes 1,
     * 2 and 3 turn it on and then off after 3, 5 or 10 minutes. Mode 4 keeps it on with no
     * timeout, and any other value posts on and then off with no delay. Pending tasks are removed
     * first, so each touch release restarts the countdown.
     */
    private void scheduleAutoRead() {
        try {
            cancelAutoReadTimers();
            long duration = 0;
            int type = BookshelfManager.getInstance().getScreenCloseMode();
            if (type == 0) {
                uiHandler.post(this.hideMaskTask);
                return;
            }
            if (type == 1) {
                duration = 180000;
            } else if (type == 2) {
                duration = 300000;
            } else if (type == 3) {
                duration = 600000;
            } else if (type == 4) {
                uiHandler.post(this.showMaskTask);
                return;
            }
            uiHandler.post(this.showMaskTask);
            uiHandler.postDelayed(this.hideMaskTask, duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the two keep-screen tasks, so other work queued on the shared static handler is
     * left alone.
     */
    private void cancelAutoReadTimers() {
        uiHandler.removeCallbacks(this.showMaskTask);
        uiHandler.removeCallbacks(this.hideMaskTask);
    }

    /**
     * Starts auto reading from a reset scroll view. In curl mode the presenter is set to the
     * list's current chapter and the curl view is hidden. Type 0 snapshots the layout and advances
     * the list; other types scroll the live list. The screen is kept on for the whole run, so the
     * idle timers are cancelled.
     */
    private void startAutoRead() {
        hideMenu();
        readMenuView.hideAutoReadMenu();
        scrollPaintView.setVisibility(View.GONE);
        scrollPaintView.stop();
        scrollPaintView.reset();
        if (BookshelfManager.getInstance().getPageType() == 2) {
            pageFactory.setCurrentChapterAt(bookListView.getCurrentPosition());
            if (pageView != null) {
                pageView.setVisibility(View.GONE);
            }
        }
        this.autoReading = true;
        if (BookshelfManager.getInstance().getAutoReadType() == 0) {
            scrollPaintView.setImage(captureScreen());
            scrollPaintView.setVisibility(View.VISIBLE);
            scrollPaintView.start();
            pageFactory.nextPage();
        } else {
            scrollPaintView.setVisibility(View.VISIBLE);
            scrollPaintView.start();
        }
        cancelAutoReadTimers();
        screenAwakeHelper.keepScreenOn(true);
    }


    /**
     * Ends auto reading. If toggleAutoRead changed the page type, the saved type is restored and
     * readPage is reloaded with both views hidden and setPrevPageOnLoad set; otherwise prevPage
     * makes them visible at once. i records which of the two paths ran.
     */
    private void stopAutoRead() {
        int i = 1;
        autoReading = false;
        readMenuView.hideAutoReadMenu();
        scrollPaintView.setVisibility(View.GONE);
        scrollPaintView.stop();
        scrollPaintView.reset();
        screenAwakeHelper.keepScreenOn(false);
        if (savedPageType != -1) {
            BookshelfManager.getInstance().setPageType(savedPageType);
            savedPageType = -1;
            updatePageType();
            if (bookListView != null) {
                bookListView.setVisibility(View.INVISIBLE);
            }
            if (pageView != null) {
                pageView.setVisibility(View.INVISIBLE);
            }
            pageFactory.setPrevPageOnLoad(true);
            pageFactory.loadPageAt(readPage);
        } else {
            i = 0;
        }
        if (BookshelfManager.getInstance().getPageType() == 2) {
            pageFactory.setCurrentChapterAt(bookListView.getCurrentPosition());
        }
        bookListView.setUpSmoothScroll(false);
        if (i == 0) {
            prevPage();
        }
    }

    /**
     * Removes the observer first so it is never registered twice, then watches the mode, level and
     * auto-adjust settings. Any Throwable is swallowed; if registration fails part way, the flag
     * stays false and onStop does nothing.
     */
    private void registerBrightnessObserver() {
        try {
            if (this.brightnessObserver != null && !this.observerRegistered) {
                ContentResolver resolver = getContentResolver();
                resolver.unregisterContentObserver(this.brightnessObserver);
                resolver.registerContentObserver(this.brightnessModeUri, false, this.brightnessObserver);
                resolver.registerContentObserver(this.brightnessUri, false, this.brightnessObserver);
                resolver.registerContentObserver(this.autoBrightnessUri, false, this.brightnessObserver);
                this.observerRegistered = true;
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Unregisters only when registration succeeded, and swallows any Throwable.
     */
    private void unregisterBrightnessObserver() {
        try {
            if (this.brightnessObserver != null && this.observerRegistered) {
                getContentResolver().unregisterContentObserver(this.brightnessObserver);
                this.observerRegistered = false;
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Loads one chapter on LifoTaskScheduler, skipping invalid ids. A chapter for which
     * isChapterReady is true is downloaded and loaded only if the download succeeds; otherwise it
     * is loaded only when the cache holds no pages for it yet. A null chapter is ignored.
     */
    private void prefetchChapter(final ChapterBean b) {
        if (b != null) {
            LifoTaskScheduler.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    String cid = b.getOid();
                    String cname = b.getName();

                    if (!BookshelfManager.getInstance().isInvalidChapterId(cid)) {
                        if (BookshelfManager.getInstance().isChapterReady(b, false)) {
                            if (BookChapterManager.downloadChapter(getBookId(), cid)) {
                                pageFactory.loadContent(getBookId(), cid, cname);
                            }
                        } else {
                            List<?> pages = chapterCache.getPages(cid);
                            if (pages == null || pages.size() == 0) {
                                pageFactory.loadContent(getBookId(), cid, cname);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Bitmap of the whole reading layout, used as the auto-read scroll image.
     */
    private Bitmap captureScreen() {
        return ResourceUtils.captureView(readBookLayout);
    }

    /**
     * Toasts the chapter name and its 1-based place in the catalog. Example: position 4 of 120
     * chapters shows 5/120. Nothing is shown until the book's catalog exists or when the chapter
     * is not found.
     */
    private void showChapterTitle() {
            if (BookshelfManager.getInstance().hasCatalog(getBookId())) {
                ChapterBean bean = this.readMenuView.findChapter(this.chapterId);
                if (bean != null) {
                    ToastUtils.showToast(this, bean.getName(), (bean.getPosition() + 1)+ "/"+ readMenuView.getChapterCount());
                }
            }
    }

    /**
     * sideZoneWidth bounds x and edgeZoneHeight bounds y. All comparisons are strict, so a tap exactly on a
     * zone edge is not in the center. Example, 1080x1800: the center is x in (360, 720) and y in
     * (360, 1440).
     */
    private boolean isInCenter(int x, int y) {
        return x > this.sideZoneWidth && x < this.screenWidth - this.sideZoneWidth && y > this.edgeZoneHeight && y < this.screenHeight - this.edgeZoneHeight;
    }

    /**
     * In voice mode every event on the list is consumed and each ACTION_DOWN toggles the voice
     * menu, so the list neither scrolls nor turns pages. Otherwise the gesture detector decides,
     * and events it does not claim pass to the list.
     */
    private boolean handleTouch(MotionEvent event) {
        if (this.speaking) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (readMenuView.isVoiceMenuShowing()) {
                    readMenuView.hideVoiceMenu();
                    return true;
                }
                readMenuView.showVoiceMenu();
            }
            return true;
        } else if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Posts to the layout so the size is read after layout. Page height is the layout height minus
     * adPadding (when ads are on) and topPadding. Example: a 1080x1920 layout with a 150 px ad and
     * 75 px top gives 1080x1695, a 360 px side zone and a 339 px edge band. Setting screenHeight
     * also ends the wait in loadBookData.
     */
    private void refreshPageSize(final boolean refresh) {
        readBookLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    screenWidth = readBookLayout.getWidth();
                    screenHeight = readBookLayout.getHeight();
                    if (adEnabled) {
                        screenHeight = screenHeight - adPadding;
                    }
                    screenHeight = screenHeight - topPadding;
                    sideZoneWidth = screenWidth / 3;
                    edgeZoneHeight = screenHeight / 5;
                    pageFactory.onSizeChanged(screenWidth, screenHeight);
                    if (refresh) {
                        pageFactory.reloadCurrentChapter();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * touchSlop is used both as the minimum fling distance in pixels and as the minimum speed.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private int touchSlop;

        public GestureListener() {
            touchSlop = ViewConfiguration.get(BookReadActivity.this).getScaledTouchSlop();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return handleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (ImmersiveHelper.immersive || !readMenuView.isMenuShowing()) {
                return false;
            }
            hideMenu();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (bookListView.getViewPagerType() == RecyclerViewPager.ViewPagerType.horizontal) {
                    if (e1.getX() - e2.getX() > ((float) touchSlop) && Math.abs(velocityX) > ((float) touchSlop)) {
                        if (isLastPage(true)) {
                            openEndPage();
                            return true;
                        }
                    } else if (e2.getX() - e1.getX() > ((float) touchSlop) && Math.abs(velocityX) > ((float) touchSlop)) {
                    }
                } else if (isLastPage(true) && e1.getY() - e2.getY() > ((float) touchSlop) && Math.abs(velocityY) > ((float) touchSlop)) {
                    openEndPage();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Turns a single tap into a menu toggle or a page turn by zone. It returns false even after
     * acting, so the tap is not marked as consumed.
     */
    private boolean handleTap(MotionEvent event) {
        try {
            if (this.readMenuView.isMenuShowing()) {
                toggleMenu();
            } else {
                float x = event.getX();
                float y = event.getY();
                // Example on a 1080x1800 page (sideZoneWidth 360, edgeZoneHeight 360): (100,100) goes back,
                // (1000,100) goes forward, and the rest of the top band goes back. The bottom band
                // goes forward. In the middle band, x < 360 goes back and x > 720 goes forward.
                if (isInCenter((int) x, (int) y)) {
                    toggleMenu();
                } else if (BookshelfManager.getInstance().isFullscreenClickNext()) {
                    this.pageFactory.nextPage();
                } else if (x < this.sideZoneWidth && y < this.edgeZoneHeight) {
                    this.pageFactory.previousPage();
                } else if (x > this.screenWidth - this.sideZoneWidth && y < this.edgeZoneHeight) {
                    this.pageFactory.nextPage();
                } else if (y < this.edgeZoneHeight) {
                    this.pageFactory.previousPage();
                } else if (x < this.sideZoneWidth && y > this.screenHeight - this.edgeZoneHeight) {
                    this.pageFactory.previousPage();
                } else if (x > this.screenWidth - this.sideZoneWidth && y > this.screenHeight - this.edgeZoneHeight) {
                    this.pageFactory.nextPage();
                } else if (y > this.screenHeight - this.edgeZoneHeight) {
                    this.pageFactory.nextPage();
                } else if (isInCenterF(x, y)) {
                    this.pageFactory.previousPage();
                } else {
                    this.pageFactory.nextPage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void openDrawer(int gravity) {
        this.drawerLayout.openDrawer(gravity);
    }

    private void closeDrawer(int gravity) {
        this.drawerLayout.closeDrawer(gravity);
    }

    /**
     * Downloads the chapter again on FifoTaskScheduler and drops its cached pages, then reopens
     * page 0 on the UI thread. The reload runs even when the download throws. showLoading posts
     * itself to the UI thread, so it can be called from this task.
     */
    private void refreshChapter(final String cid) {
        FifoTaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                showLoading();
                try {
                    BookChapterManager.downloadChapter(getBookId(), cid);
                    chapterCache.removeChapter(cid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readPage = 0;
                        pageFactory.loadPageAt(readPage);
                        ToastUtils.show(BookReadActivity.this, R.string.book_refresh_finish_txt);
                    }
                });
            }
        });
    }

    /**
     * Colors the drawer and passes night mode to both drawer fragments. applyReadBackground passes
     * true for night and eye-shield, false for a custom color.
     */
    private void applyTheme(boolean dark) {
        if (dark) {
            novelDirsLayout.setBackgroundColor(Color.parseColor("#333333"));
            dirsTitle.setTextColor(Color.parseColor("#888888"));
        } else {
            novelDirsLayout.setBackgroundColor(Color.parseColor("#E4E0D8"));
            dirsTitle.setTextColor(Color.parseColor("#3F3F3F"));
        }
        if (cateFragment != null) {
            cateFragment.setNightMode(dark);
        }
        if (bookmarkFragment != null) {
            bookmarkFragment.setNightMode(dark);
        }
    }

    /**
     * Switches the speaker and speaks pendingText again. While a batch is running, the last queued
     * segment is appended to pendingText first, so the text sent again runs to the end of the
     * page.
     */
    private void speakText(String type) {
        if (pendingSegments.size() > 0) {
            //取最后一句
            this.pendingText += pendingSegments.get(pendingSegments.size() - 1);
        }

        TtsPluginManager.getInstance().stop();
        TtsPluginManager.getInstance().setSpeaker(type);
        startSpeech(this.pendingText);
    }

    /**
     * Either button starts a download from a start chapter: the book's first chapter for "all",
     * the current chapter for "at", and the current chapter for any other view. add is true when
     * the book is not on the shelf, and then a successful download also shelves it at the current
     * chapter and page.
     */
    private void showCacheDialog(final boolean add) {

        CacheDialog dialog = new CacheDialog(BookReadActivity.this, new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                String name = "";
                String sid = chapterId;

                try {
                    switch (v.getId()) {
                        case R.id.pop_book_cache_all_txt:
                            //下载全部
                            sid = book.getFirstChapterId();
                            break;
                        case R.id.pop_book_cache_at_txt:
                            //当前章节
                            sid = chapterId;
                            break;
                        default:
                            break;
                    }
                    name = book.getName();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DownloadManager.getInstance().startDownload(BookReadActivity.this, String.valueOf(getBookId()), name, sid, true, new DownloadManager.DownloadListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success && shelfManager != null && add) {
                            shelfManager.addToShelf(BookReadActivity.this, book, chapterId, chapterName, readPage, true);
                        }
                    }
                });
            }
        });
        dialog.show();

    }


    /**
     * Empty or LOAD_FAILED text ends voice mode with a toast. Text over 1024 bytes in the platform
     * charset is split at its middle character and sent as one batch of two segments; shorter text
     * is spoken whole. Example: 600 Chinese characters are 1800 UTF-8 bytes, so they go as two
     * 300-character halves. speaking and pendingText change only when the engine returns a
     * non-negative result.
     */
    private void startSpeech(String text) {
        if (TextUtils.isEmpty(text) || "LOAD_FAILED".equals(text)) {
            ToastUtils.show(this, ResourceUtils.getString(this, R.string.book_recode_tts_failed_stop_txt));
            stopVoice();
        } else {
            this.pendingSegments.clear();
            if (text.getBytes().length > 1024) {
                this.pendingSegments.add(text.substring(0, text.length() / 2));
                this.pendingSegments.add(text.substring(text.length() / 2));
            }
            if (this.pendingSegments.size() > 0) {
                List<SpeechSynthesizeBag> list = new ArrayList<>();
                for (String segment : this.pendingSegments) {
                    SpeechSynthesizeBag bag = new SpeechSynthesizeBag();
                    bag.setText(segment);
                    list.add(bag);
                }
                if (TtsPluginManager.getInstance().batchSpeak(list) >= 0) {
                    this.pendingText = list.get(0).getText();
                    this.speaking = true;
                    return;
                }
                return;
            }
            if (TtsPluginManager.getInstance().speak(text) >= 0) {
                this.pendingText = text;
                this.speaking = true;
            }
        }
    }

    /**
     * TIME_TICK is delivered only to receivers registered at runtime, as here; onDestroy
     * unregisters the receiver.
     */
    private void registerBatteryReceiver() {
        this.batteryReceiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.BATTERY_CHANGED");
        filter.addAction("android.intent.action.TIME_TICK");
        registerReceiver(this.batteryReceiver, filter);
    }


    /**
     * Posts this reader's creation time so another open reader can compare it with its own, then
     * wires views, the presenter, gestures and the drawer. pageFactory must exist before
     * updatePageType and refreshPageSize use it, and readBookLayout must be found before
     * updatePadding and setSizeListener touch it.
     */
    private void initViews() {

        this.lastTickTime = System.currentTimeMillis();
        ParamHolder paramHolder = new ParamHolder();
        paramHolder.setName("random_close_read_key");
        paramHolder.setValue(Long.valueOf(this.lastTickTime));
        EventBus.getDefault().post(paramHolder);

        //初始化页面控件
        loadingLayout = findViewById(R.id.loading_layout);
        loadingMsg = findViewById(R.id.id_tv_loadingmsg);

        this.adViewLayout = findViewById(R.id.adview_layout);

        readMenuView = findViewById(R.id.read_book_menu_view);
        readMenuView.bindScreenHelper(screenAwakeHelper);
        readMenuView.setCallBackListener(this.menuClickListener);

        chapterNameView = findViewById(R.id.book_read_chapter_name_txt);
        slidePageView = findViewById(R.id.book_read_slide_page_txt);

        //初始化阅读布局
        bookListView = findViewById(R.id.book_read_listview);
        bookListView.setItemAnimator(null);
        bookListView.setHasFixedSize(true);

        chapterCache = new ChapterPager();
        pageFactory = new BookReadPresenter(this, chapterCache);
        pageFactory.setViewPager(bookListView);
        // The curl view is created here only when page type 2 is already chosen; resetPage creates
        // it later if the type changes.
        if (BookshelfManager.getInstance().getPageType() == 2) {
            initPageView();
        }

        updatePageType();
        readBookLayout = findViewById(R.id.read_book_layout);
        updatePadding();

        refreshPageSize(false);
        setSizeListener();

        gestureDetector = new GestureDetector(this, new GestureListener());
        bookListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }
        });

        this.menuClickListener.setClickInterval(400);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Mode 1 is LOCK_MODE_LOCKED_CLOSED, so the drawer cannot be swiped open; the menu's
        // catalog button opens it, it is unlocked (mode 0) while open and locked again on close.
        drawerLayout.setDrawerLockMode(1);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // 200 ms after each opening, the fragments receive the book and current chapter,
                // so the drawer always shows the chapter being read.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            drawerLayout.setDrawerLockMode(0);
                            if (cateFragment != null) {
                                cateFragment.setBookInfo(false, book, chapterId);
                            }
                            if (bookmarkFragment != null) {
                                bookmarkFragment.showBook(book);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 200);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(1);
            }
        });
        initDirsView();
        initDirsAdapter();
    }


    /**
     * Inflates the scroll view at most once and gives it the listener and the current top padding.
     */
    private void initScrollPaint() {
        if (scrollPaintView == null) {
            scrollPaintView = (ScrollPaintView) ((ViewStub) findViewById(R.id.roll_scroll_view)).inflate();
            scrollPaintView.setScrollPaintCompleteListener(scrollPaintListener);
            scrollPaintView.setTopPadding(topPadding);
        }
    }


    /**
     * Finds the drawer views and wires its tabs and icon to dirsClickListener; the catalogue tab
     * starts selected with the icon in its "bottom" state.
     */
    private void initDirsView() {

        novelDirsLayout = findViewById(R.id.activity_novel_dirs_layout);

        updateDirsPadding();

        dirsTitle = findViewById(R.id.novel_dirs_title_txt);
        dirsCollectionIcon = findViewById(R.id.novel_dirs_actionbar_collection);

        dirsViewPager = findViewById(R.id.novel_dirs_view_pager);
        dirsViewPager.setOffscreenPageLimit(2);

        cateTab = findViewById(R.id.novel_dirs_tab_cate_layout);
        bookmarkTab = findViewById(R.id.novel_dirs_tab_bookmark_layout);
        cateTab.setSelected(true);
        cateTab.setOnClickListener(this.dirsClickListener);
        bookmarkTab.setOnClickListener(this.dirsClickListener);

        dirsCollectionIcon.setImageResource(R.drawable.reader_category);
        dirsCollectionIcon.setTag("bottom");
        dirsCollectionIcon.setOnClickListener(this.dirsClickListener);

        dirsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    if ("top".equals(dirsCollectionIcon.getTag())) {
                        dirsCollectionIcon.setImageResource(R.drawable.reader_category_asc);
                    } else {
                        dirsCollectionIcon.setImageResource(R.drawable.reader_category);
                    }
                    cateTab.setSelected(true);
                    bookmarkTab.setSelected(false);
                    return;
                }
                dirsCollectionIcon.setImageResource(R.drawable.icon_edit);
                cateTab.setSelected(false);
                bookmarkTab.setSelected(true);
            }
        });
        findViewById(R.id.novel_dirs_back_image).setOnClickListener(this.dirsClickListener);
    }


    /**
     * Fragments are created once and keep their listeners; the list order sets the tab indexes 0
     * and 1 that dirsClickListener and onPageSelected rely on.
     */
    private void initDirsAdapter() {
        if (cateFragment == null) {
            cateFragment = new ChapterListFragment();
            cateFragment.setChapterSelectListener(chapterSelectListener);
        }
        if (bookmarkFragment == null) {
            bookmarkFragment = new BookMarkFragment();
            bookmarkFragment.setChapterSelectListener(this.chapterSelectListener);
        }
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(cateFragment);
        fragmentList.add(bookmarkFragment);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), null, null, fragmentList);
        this.dirsViewPager.setAdapter(adapter);
    }

    /**
     * Reacts only to a real height change after the first layout (both heights nonzero) and not
     * while the immersive flag is set. Here edgeZoneHeight uses the raw height: height 1920 with a
     * 150 px ad and 75 px top gives screenHeight 1695 but edgeZoneHeight 384. The presenter is
     * then set to the list's current chapter.
     */
    private void setSizeListener() {
        readBookLayout.setOnSizeChangedListener(new ReadBookLayout.SizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                if (!ImmersiveHelper.immersive && height != 0 && oldHeight != 0 && oldHeight != height) {
                    try {
                        screenWidth = width;
                        screenHeight = height;
                        if (adEnabled) {
                            screenHeight = screenHeight - adPadding;
                        }
                        screenHeight = screenHeight - topPadding;
                        sideZoneWidth = width / 3;
                        edgeZoneHeight = height / 5;
                        pageFactory.onSizeChanged(screenWidth, screenHeight);
                        pageFactory.reloadCurrentChapter();
                        if (pageView != null) {
                            pageView.initSize();
                        }
                        pageFactory.setCurrentChapterAt(bookListView.getCurrentPosition());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Does nothing when the banner is disabled. The presenter is told ads are on even if no config
     * exists; with a config, the strip grows by adPadding and pads its bottom by the same amount,
     * the banner is shown, and closeListener is passed in to undo this when it closes.
     */
    private void loadAd() {
        if (!adEnabled) {
            return;
        }
        this.pageFactory.setAdEnabled(true);
        JSONObject conf = AdConfig.getInstance().getBannerBottom();
        if (conf != null) {
            if (adController == null) {
                this.adController = new BannerAdManager();
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.adPadding + this.TOOLBAR_CONTENT_HEIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            slidePageView.setLayoutParams(params);
            slidePageView.setPadding(TOOLBAR_CONTENT_SIDE_PADDING, 0, TOOLBAR_CONTENT_SIDE_PADDING, adPadding);
            adViewLayout.setVisibility(View.VISIBLE);
            adController.setup(this.adViewLayout, this, conf, this.closeListener);
        }
    }

    /**
     * Sets the layout and curl backgrounds, the page text color, the theme mode and the drawer
     * colors. Night mode comes before eye-shield, which comes before the stored color, and a
     * stored #000000 is shown as #E8D8B7. It returns true for night mode and the four named
     * colors, false otherwise; callers in this class ignore the result.
     */
    private boolean applyReadBackground() {
        this.readMenuView.refreshTheme();
        try {
            if (PreferenceHelper.getInstance().getBoolean("nightMode", false)) {
                PageSizeHolder.getInstance().setThemeMode(PageSizeHolder.ThemeMode.night);
                int color = Color.parseColor("#333333".trim());
                readBookLayout.setBackgroundColor(color);
                if (pageView != null) {
                    this.pageView.setBgColor(color);
                }
                applyTheme(true);
                return true;
            } else if (PreferenceHelper.getInstance().getBoolean("SP_BOOK_EYESHIELD_KEY", false)) {
                int fontColor = Color.parseColor("#111111".trim());
                PageSizeHolder.getInstance().setTextColor(fontColor);
                int color = Color.parseColor("#00793F");
                readBookLayout.setBackgroundColor(color);
                if (pageView != null) {
                    this.pageView.setBgColor(color);
                }
                applyTheme(true);
            } else {
                PageSizeHolder.getInstance().setThemeMode(PageSizeHolder.ThemeMode.normal);
                String bgColor = BookshelfManager.getInstance().getBgColor();
                if (bgColor.equals("#000000")) {
                    bgColor = "#E8D8B7";
                }
                int color;
                if ("#1D1D1D".equals(bgColor)) {
                    PageSizeHolder.getInstance().setTextColor(Color.parseColor("#A1A1A1"));
                    color = Color.parseColor("#1D1D1D");
                    readBookLayout.setBackgroundColor(color);
                    if (pageView != null) {
                        this.pageView.setBgColor(color);
                    }
                    return true;
                } else if ("#333333".equals(bgColor)) {
                    PageSizeHolder.getInstance().setTextColor(Color.parseColor("#888888"));
                    color = Color.parseColor("#333333");
                    readBookLayout.setBackgroundColor(color);
                    if (pageView != null) {
                        this.pageView.setBgColor(color);
                    }
                    return true;
                } else if ("#00793F".equals(bgColor)) {

                    PageSizeHolder.getInstance().setTextColor(Color.parseColor("#111111"));
                    color = Color.parseColor("#00793F".trim());
                    readBookLayout.setBackgroundColor(color);
                    if (pageView != null) {
                        this.pageView.setBgColor(color);
                    }
                    return true;
                } else if ("#00794F".equals(bgColor)) {

                    PageSizeHolder.getInstance().setTextColor(Color.parseColor("#333301"));
                    color = Color.parseColor("#00794F".trim());
                    readBookLayout.setBackgroundColor(color);
                    if (pageView != null) {
                        this.pageView.setBgColor(color);
                    }
                    return true;
                }
                PageSizeHolder.getInstance().setTextColor(-12500671);
                color = Color.parseColor(bgColor);
                readBookLayout.setBackgroundColor(color);
                if (pageView != null) {
                    this.pageView.setBgColor(color);
                }
                applyTheme(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves the book from a Book extra, a CollectBook extra or both, and builds a Book from the
     * CollectBook when only that is given. With neither, a dialog finishes the activity. The rest
     * runs on the AsyncTask thread pool, and loadBookData is called from that background thread.
     */
    private void loadBook() {
        this.shelfManager = new CollectRepository();

        final Intent intent = getIntent();
        if (intent.hasExtra("book")) {
            this.book = (Book) intent.getSerializableExtra("book");
            if (this.book != null) {
                this.collectBook = this.shelfManager.findCollectBook(this.book.getId());
                // A book opened from a Book extra is also local when its shelf entry has file type
                // 1.
                if (this.collectBook != null && this.collectBook.getFileType() == 1) {
                    this.localFile = true;
                }
            }
        }
        if (intent.hasExtra("collectBook")) {
            this.collectBook = (CollectBook) intent.getSerializableExtra("collectBook");
        }
        if (this.book == null && this.collectBook == null) {
            showConfirmDialog(this, ResourceUtils.getString(this, R.string.tips_loadfaild_txt), new DialogTips.ConfirmListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            }, false);
            return;
        }
        if (this.collectBook != null && this.book == null) {
            this.book = new Book();
            this.book.setId(this.collectBook.getCollectId());
            this.book.setName(this.collectBook.getName());
            this.book.setImg(this.collectBook.getIcon());
            this.book.setCName(this.collectBook.getBookType());
            this.book.setAuthor(this.collectBook.getAuthor());
            this.book.setDesc(this.collectBook.getDesc());
            this.book.setLastChapterId(this.collectBook.getLastCapterId());
            this.book.setFirstChapterId(this.collectBook.getFirstChapterId());
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadStartTime = System.currentTimeMillis();
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                LinkedList linkedList = null;
                if (collectBook != null && collectBook.getFileType() == 1) {
                    localFile = true;
                    try {
                        File file = new File(collectBook.getIcon());
                        // Chapters are loaded from the file when the book has no catalog yet
                        // (starting at chapter "0"), or when it has one but chapter "0" is not
                        // cached (starting at the saved chapter). Otherwise linkedList stays null.
                        if (!BookshelfManager.getInstance().hasCatalog(getBookId())) {
                            if (file.exists()) {
                                linkedList = BookCacheManager.getInstance().loadChapters(getBookId(), file.getAbsolutePath(), collectBook.getName(), "0");
                            }
                        } else if (!BookChapterManager.isChapterCached(getBookId(), "0")) {
                            linkedList = BookCacheManager.getInstance().loadChapters(getBookId(), file.getAbsolutePath(), collectBook.getName(), collectBook.getReadChapterId());
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    pageFactory.setLoadingDisabled(localFile);
                } else {
                    // A book read from the server leaves a footprint.
                    new BookRepository().saveBook(book);
                }
                try {
                    // A detail_new_chapter launch opens readChapterId at page 0. Otherwise the
                    // shelf entry's saved chapter and page are used, falling back to its first
                    // chapter when no chapter is saved; a book not on the shelf starts at its
                    // first chapter.
                    if ("detail_new_chapter".equals(intent.getStringExtra("type"))) {
                        chapterId = intent.getStringExtra("readChapterId");
                        readPage = 0;
                    } else {
                        CollectBook shelfBook = shelfManager.findCollectBook(getBookId());
                        if (shelfBook != null) {
                            chapterId = shelfBook.getReadChapterId();
                            if (TextUtils.isEmpty(chapterId)) {
                                chapterId = shelfBook.getFirstChapterId();
                            }
                            readPage = shelfBook.getReadPage();
                        } else {
                            chapterId = book.getFirstChapterId();
                            readPage = 0;
                        }
                    }
                } catch (Exception e22) {
                    e22.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dirsTitle.setText(BookReadActivity.this.book.getName());
                            readMenuView.setBook(BookReadActivity.this.book);
                            readMenuView.setImportFile(BookReadActivity.this.localFile);
                            if (BookshelfManager.getInstance().hasCatalog(getBookId())) {
                                readMenuView.locateChapter(getBookId(), BookReadActivity.this.chapterId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // A local file's chapters are known before its first page loads.
                BookshelfManager.getInstance().setChapterList(getBookId(), linkedList);
                loadBookData();
                ContentValues values = new ContentValues();
                values.put("isNew", Boolean.valueOf(false));
                // Clears the isNew flag on this book's shelf row now that it has been opened.
                DataSupport.updateAll(CollectBook.class, values, "collectId = ?", BookReadActivity.this.getBookId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Runs on the loader thread. It polls every 100 ms until refreshPageSize has set a height or
     * the activity is destroyed, then loads readPage. If less than 800 ms passed since loading
     * began, the load is posted for about 600 ms after the start: 250 ms elapsed gives a 350 ms
     * delay, and 700 ms elapsed gives a time already past, so it runs at once. The token this lets
     * onDestroy remove it.
     */
    private void loadBookData() {
        this.pageFactory.setChapter(getBookId(), this.chapterId);
        // 等待阅读布局完成测量
        while (this.screenHeight == 0 && !this.destroyed) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (this.destroyed) {
            return;
        }

        if (System.currentTimeMillis() - this.loadStartTime < 800) {
            uiHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    pageFactory.loadPageAt(readPage);
                }
            }, this, SystemClock.uptimeMillis() + 600 - Math.abs(System.currentTimeMillis() - this.loadStartTime));
        } else {
            this.pageFactory.loadPageAt(this.readPage);
        }
    }

    public String getBookId() {
        // Returns "" when no book is set, so lookups and shelf queries run with an empty id
        // instead of null.
        return this.book != null ? this.book.getId() : "";
    }

    public ChapterBean getChapter(String chapterId) {
        return BookshelfManager.getInstance().getChapter(getBookId(), chapterId);
    }

    /**
     * Needs scrollPaintView, which exists only after initScrollPaint has run.
     */
    public void setScrollSpeed(int scrollSpeed) {
        scrollPaintView.setScrollSpeed(scrollSpeed);
    }


    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    /**
     * Posted by scheduleAutoRead to turn keep-screen-on on; hideMaskTask turns it off when the
     * timeout ends.
     */
    private Runnable showMaskTask = new Runnable() {
        @Override
        public void run() {
            screenAwakeHelper.keepScreenOn(true);
        }
    };
    private Runnable hideMaskTask = new Runnable() {
        @Override
        public void run() {
            screenAwakeHelper.keepScreenOn(false);
        }
    };


    private GestureDetector gestureDetector;

    /**
     * Updates the chapter name and page strip, only in page type 1 where they are shown. The name
     * falls back to the catalog entry when the chapter carries none.
     */
    public void onChapterChanged(BookChapter b) {
        String chapterName = "";
        try {
            if (b != null && BookshelfManager.getInstance().getPageType() == 1 && b != null) {
                if (!TextUtils.isEmpty(b.getChapterName())) {
                    chapterName = b.getChapterName();
                } else {
                    chapterName = BookshelfManager.getInstance().getChapterName(getBookId(), b.getChapterId());
                }
                this.chapterNameView.setText(chapterName);
                this.slidePageView.setPage(b.getReadPage(), b.getAllPage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onEventCallback(ParamHolder holder) {
        String name = holder.getName();
        if ("backgorund_view_id".equals(name)) {
            applyReadBackground();
            this.pageFactory.refreshAdapter();
            if (BookshelfManager.getInstance().getPageType() == 2) {
                if (this.pageView != null) {
                    this.pageView.refreshTheme();
                    return;
                }
                return;
            }
            return;
        } else if ("interval_view_action".equals(name)) {
            if (!BookshelfManager.getInstance().isChapterReady(getChapter(this.chapterId), false)) {
                PageSizeHolder.getInstance().applyInterval();
                this.pageFactory.reloadCurrentChapter();
                return;
            }
            return;
        } else if ("refresh_read_font".equals(name)) {
            if (!BookshelfManager.getInstance().isChapterReady(getChapter(this.chapterId), false)) {
                PageSizeHolder.getInstance().applyFont(((ReadFont) holder.getValue()).getLocalPath());
                this.pageFactory.reloadCurrentChapter();
                return;
            }
            return;
        } else if ("random_close_read_key".equals(name)) {
            // Another reader posting a different creation time closes this one; the value is also
            // kept for the check in onDestroy.
            this.lastEventTime = ((Long) holder.getValue()).longValue();
            if (this.lastTickTime != this.lastEventTime) {
                onBackPressed();
                return;
            }
            return;
        } else if ("refresh_time_action".equals(name)) {
            // Clock refresh: type 0 refreshes the current chapter, type 1 only redraws the page
            // strip, and type 2 ignores it.
            switch (BookshelfManager.getInstance().getPageType()) {
                case 0:
                    this.pageFactory.refreshCurrentChapter();
                    return;
                case 1:
                    this.slidePageView.postInvalidate();
                    return;
                default:
                    return;
            }
        } else if ("refresh_bookmark_tablayout".equals(name)) {
            if (!(this.cateTab == null || this.cateFragment == null)) {
                this.cateTab.setText(this.cateFragment.getCatalogueTitle());
            }
            if (this.bookmarkTab == null || this.bookmarkFragment == null) {
                return;
            }
            this.bookmarkTab.setText(this.bookmarkFragment.getTitle());
            return;
        } else if ("BOOKREAD_IMMERSION_READ".equals(name)) {
            // refreshPageSize only posts its work, so when it runs, updatePadding below has
            // already set the new topPadding and the height is computed with it.
            String type = (String) holder.getValue();
            boolean fs;
            if (BookConstants.IMMERSION_READ.equals(type)) {
                refreshPageSize(true);
                this.readMenuView.setImmersionRead(this);
                ImmersiveHelper.immersive = false;
            } else if (BookConstants.FULL_SCREEN.equals(type)) {
                fs = BookshelfManager.getInstance().isFullscreenMode();
                if (fs) {
                    // setFlags(flags, mask) changes only the bits in mask. Here FLAG_FULLSCREEN is
                    // set. In the else branch FLAG_FORCE_NOT_FULLSCREEN & FLAG_FULLSCREEN = 0, so
                    // the same bit is cleared instead.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    refreshPageSize(true);
                    ImmersiveHelper.immersive = false;
                } else {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setWindowStatusBarColor(this, android.R.color.black);
                    refreshPageSize(true);
                    ImmersiveHelper.immersive = false;
                }
                this.readMenuView.setFullScreen(fs);
            }
            updatePadding();
            return;
        } else if ("CHANGE_SOURCE_KEY".equals(name)) {
            // After a source change, the cached pages of the current chapter are dropped and it
            // reopens at page 0.
            this.chapterCache.removeChapter(this.chapterId);
            this.readPage = 0;
            this.pageFactory.loadPageAt(this.readPage);
            return;
        } else if ("SWITCH_FOREGROUND_KEY".equals(name)) {
            if (((Boolean) holder.getValue()).booleanValue()) {
                this.pageFactory.reloadIfMissing();
                return;
            }
            return;
        } else if (!(!BookConstants.EVENT_IMPORT_PROGRESS.equals(name) || !this.localFile || this.loadingMsg == null)) {
            String msg = (String) holder.getValue();
            if ("1".equals(msg)) {
                this.loadingMsg.setText(getString(R.string.import_book_get_charset_txt));
                return;
            } else if ("2".equals(msg)) {
                this.loadingMsg.setText(getString(R.string.import_book_get_chapter_txt));
                return;
            } else if ("3".equals(msg)) {
                this.loadingMsg.setText(getString(R.string.progress_dialog_holdon));
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Stores the position that exitReader and the cache dialog save to the shelf; it loads
     * nothing.
     */
    public void setReadPosition(String chapterId, String chapterName, int readPage) {
        this.chapterId = chapterId;
        this.chapterName = chapterName;
        this.readPage = readPage;
    }

    /**
     * With forward true, the given chapter opens at page 0; otherwise only its name and 1-based
     * position are toasted.
     */
    public void onChapterLoaded(boolean forward, ChapterBean chapter) {
        try {
            if (forward) {
                this.chapterId = chapter.getOid();
                this.pageFactory.setChapter(getBookId(), this.chapterId);
                this.readPage = 0;
                this.pageFactory.loadPageAt(this.readPage);
                return;
            }
            ToastUtils.showToast(this, chapter.getName(), (chapter.getPosition() + 1)+ "/"+ this.readMenuView.getChapterCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reached for taps outside the center that are not in a corner or band handled earlier,
     * so in practice only the middle-band checks decide. For the top and bottom bands, the left
     * half counts as "back". In the middle band only x < sideZoneWidth counts. Example, width 1080: top
     * band x = 500 is true.
     */
    public boolean isInCenterF(float x, float y) {
        if (y < this.edgeZoneHeight) {
            if (x < ((float) (this.screenWidth / 2))) {
                return true;
            }
            return false;
        } else if (y > this.screenHeight - this.edgeZoneHeight) {
            if (x < ((float) (this.screenWidth / 2))) {
                return true;
            }
            return false;
        } else if (x < this.sideZoneWidth) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A chapter counts as last only when its getNid value is "-1", and with detail false that is
     * enough. With detail true the page must also be the end: readPage equal to the cached page
     * count, or the item at the list position with readPage equal to allPage. An exception yields
     * false.
     */
    public boolean isLastPage(boolean detail) {
        boolean isEndPage = false;
        try {
            ChapterBean chapter = getChapter(this.chapterId);
            if (chapter == null || !"-1".equals(chapter.getNid())) {
                isEndPage = false;
            } else if (!detail) {
                isEndPage = true;
            } else {
                if (this.readPage == this.chapterCache.getPageCount(chapter.getOid())) {
                    isEndPage = true;
                }
            }
            if (detail && !isEndPage) {
                BookChapter curChapter = this.pageFactory.getChapter(this.bookListView.getCurrentPosition());
                ChapterBean bean = getChapter(this.chapterId);
                if (curChapter != null && bean != null && "-1".equals(bean.getNid()) && curChapter.getReadPage() == curChapter.getAllPage()) {
                    isEndPage = true;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return isEndPage;
    }

    /**
     * Prefetches the chapter whose id is the given chapter's getNid value; nothing happens when
     * the given chapter is unknown.
     */
    public void jumpToChapter(String chapterId) {
        ChapterBean chapterBean = getChapter(chapterId);
        if (chapterBean != null) {
            prefetchChapter(getChapter(chapterBean.getNid()));
        }
    }

    /**
     * Speaks pendingText again at the new speed; nothing happens when no text is pending.
     */
    public void speakSegment(int speed) {
        if (!TextUtils.isEmpty(this.pendingText)) {
            TtsPluginManager.getInstance().stop();
            TtsPluginManager.getInstance().setSpeed(speed);
            startSpeech(this.pendingText);
        }
    }

    /**
     * Types 0 and 2 page horizontally with name and strip hidden; type 1 scrolls vertically and
     * shows both. The curl view is visible only in type 2. The menu is told the type in every
     * case, including unknown values.
     */
    public void updatePageType() {
        int type = BookshelfManager.getInstance().getPageType();
        switch (type) {
            case 0:
                this.bookListView.setScrollType(RecyclerViewPager.ViewPagerType.horizontal);
                this.chapterNameView.setVisibility(View.GONE);
                this.slidePageView.setVisibility(View.GONE);
                if (this.pageView != null) {
                    this.pageView.setVisibility(View.INVISIBLE);
                    break;
                }
                break;
            case 1:
                this.bookListView.setScrollType(RecyclerViewPager.ViewPagerType.vertical);
                this.chapterNameView.setVisibility(View.VISIBLE);
                this.slidePageView.setVisibility(View.VISIBLE);
                if (this.pageView != null) {
                    this.pageView.setVisibility(View.INVISIBLE);
                    break;
                }
                break;
            case 2:
                this.bookListView.setScrollType(RecyclerViewPager.ViewPagerType.horizontal);
                this.chapterNameView.setVisibility(View.GONE);
                this.slidePageView.setVisibility(View.GONE);
                if (this.pageView != null) {
                    this.pageView.setVisibility(View.VISIBLE);
                    break;
                }
                break;
        }
        readMenuView.setPageType(type);
    }

    /**
     * Re-applies the page type and reloads readPage with the views hidden. setShowPageOnLoad(true)
     * is cleared again in showPage, which makes the views visible.
     */
    public void resetPage() {
        if (BookshelfManager.getInstance().getPageType() == 2) {
            initPageView();
        }
        updatePageType();
        this.bookListView.setVisibility(View.INVISIBLE);
        if (BookshelfManager.getInstance().getPageType() == 2 && this.pageView != null) {
            this.pageView.setVisibility(View.INVISIBLE);
        }
        this.pageFactory.setShowPageOnLoad(true);
        this.pageFactory.loadPageAt(this.readPage);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (this.autoReading) {
            return super.dispatchTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            cancelAutoReadTimers();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            scheduleAutoRead();
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Makes the list, and in curl mode the curl view, visible again after resetPage hid them, then
     * clears the show-on-load flag.
     */
    public void showPage() {
        this.bookListView.setVisibility(View.VISIBLE);
        if (BookshelfManager.getInstance().getPageType() == 2 && this.pageView != null) {
            this.pageView.setVisibility(View.VISIBLE);
        }
        ToastUtils.show(this, R.string.book_save_update_txt);
        this.pageFactory.setShowPageOnLoad(false);
    }

    /**
     * Refuses to start at the book's last page or when the current text is missing. An exception
     * in those checks is only printed, and startup continues. Type 0 starts at once on the current
     * page type. Type 1 switches to page type 0, and any other type to page type 1; the user's
     * type is saved once, and readPage is reloaded with the list hidden and setNextPageOnLoad set.
     */
    public void toggleAutoRead() {
        try {
            if (isLastPage(true)) {
                ToastUtils.show(this, ResourceUtils.getString(this, R.string.book_auto_read_stop_last_page_txt));
                return;
            }
            String text = this.pageFactory.getPageText(this.chapterId, this.readPage);
            if (TextUtils.isEmpty(text) || "LOAD_FAILED".equals(text)) {
                ToastUtils.show(this, ResourceUtils.getString(this, R.string.book_auto_read_failed_stop_txt));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initScrollPaint();
        int type = BookshelfManager.getInstance().getAutoReadType();
        if (type == 0) {
            startAutoRead();
        } else if (type == 1) {
            type = BookshelfManager.getInstance().getPageType();
            if (this.savedPageType == -1) {
                this.savedPageType = type;
            }
            BookshelfManager.getInstance().setPageType(0);
            updatePageType();
            this.bookListView.setVisibility(View.INVISIBLE);
            this.bookListView.setUpSmoothScroll(true);
            this.pageFactory.setNextPageOnLoad(true);
            this.pageFactory.loadPageAt(this.readPage);
        } else {
            type = BookshelfManager.getInstance().getPageType();
            if (this.savedPageType == -1) {
                this.savedPageType = type;
            }
            BookshelfManager.getInstance().setPageType(1);
            updatePageType();
            this.bookListView.setVisibility(View.INVISIBLE);
            this.bookListView.setUpSmoothScroll(true);
            this.pageFactory.setNextPageOnLoad(true);
            this.pageFactory.loadPageAt(this.readPage);
        }
    }


    /**
     * Clears the next-page-on-load flag set by toggleAutoRead, starts auto reading and shows the
     * list again.
     */
    public void nextPage() {
        startAutoRead();
        this.bookListView.setVisibility(View.VISIBLE);
        this.pageFactory.setNextPageOnLoad(false);
    }

    /**
     * Shows the list and shows or removes the curl view according to the current page type.
     */
    public void prevPage() {
        if (this.bookListView != null) {
            this.bookListView.setVisibility(View.VISIBLE);
        }
        if (this.pageView != null) {
            if (BookshelfManager.getInstance().getPageType() == 2) {
                this.pageView.setVisibility(View.VISIBLE);
            } else {
                this.pageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts to the UI thread, so it can be called from background tasks such as loadBook and
     * refreshChapter.
     */
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Speaks the current page again, but only while voice mode is on.
     */
    public void resumeSpeech() {
        if (this.speaking) {
            startSpeech(this.pageFactory.getPageText(this.chapterId, this.readPage));
        }
    }


    /**
     * True only when the chapter's getPid value is an invalid id and readPage is exactly 1.
     */
    public boolean isLastChapter() {
        boolean isLastChapter = false;
        try {
            ChapterBean chapter = getChapter(this.chapterId);
            if (chapter != null && BookshelfManager.getInstance().isInvalidChapterId(chapter.getPid())) {
                if (this.readPage == 1) {
                    isLastChapter = true;
                } else {
                    isLastChapter = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLastChapter;
    }

    /**
     * Sets the shared immersive flag before the end screen opens, so size changes are ignored
     * until focus returns and onWindowFocusChanged clears the flag a second later.
     */
    public void openEndPage() {
        synchronized (this) {
            ImmersiveHelper.immersive = true;
            Intent intent = new Intent(this, BookReadEndActivity.class);
            startActivity(intent);
        }
    }


    /**
     * Sets the menu's bookmark icon from whether chapterId and readPage already have a bookmark.
     */
    public void updateBookmark() {
        try {
            if (BookshelfManager.getInstance().isBookmarked(getBookId(), this.chapterId, this.readPage)) {
                readMenuView.setBookMarkStatus(true);
            } else {
                readMenuView.setBookMarkStatus(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reopens the current chapter at page 0 with a toast and closes the menu.
     */
    public void reloadChapter() {
        ToastUtils.show(this, ResourceUtils.getString(this, R.string.bookread_reload_txt));
        this.readPage = 0;
        this.pageFactory.loadPageAt(this.readPage);
        hideMenu();
    }

    /**
     * Handles every reading-menu button. Buttons that fetch from the server are refused for local
     * files, and most actions close the menu after running.
     */
    private DebouncedClickListener menuClickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.read_menu_back:
                    exitReader();
                    break;
                case R.id.read_menu_reload_chapter:
                    // A local file has nothing to download again, so the button does nothing for
                    // it.
                    if (!localFile) {
                        refreshChapter(chapterId);
                        hideMenu();
                    }
                    break;
                case R.id.read_menu_report_failed:
                    if (!localFile) {
                        if (BookshelfManager.getInstance().isReported(getBookId(), chapterId)) {
                            ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_chapter_faild_back_in_txt));
                        } else {
                            AppActions.reportChapterError(BookReadActivity.this, getBookId(), chapterId);
                            hideMenu();
                        }
                    }
                    break;
                case R.id.read_menu_chang_source:
                    // Needs a known chapter and a book. The immersive flag is set before the menu
                    // closes, and the source screen opens 200 ms later with the current chapter.
                    if (!(getChapter(chapterId) == null || book == null || TextUtils.isEmpty(chapterId))) {
                        ImmersiveHelper.immersive = true;
                        hideMenu();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(BookReadActivity.this, ChangeSourceActivity.class);
                                intent.putExtra("bookId", book.getId());
                                intent.putExtra("bookName", book.getName());
                                intent.putExtra("author", book.getAuthor());
                                intent.putExtra("chapterBean", getChapter(chapterId));
                                startActivity(intent);
                            }
                        }, 200);

                    }
                    break;
                case R.id.read_menu_eyeshield_bt:
                case R.id.read_menu_day_night_switch_bt:
                    //护眼 or/ 夜间
                    applyReadBackground();
                    pageFactory.refreshAdapter();
                    if (BookReadActivity.this.pageView != null) {
                        BookReadActivity.this.pageView.refreshTheme();
                    }
                    break;

                case R.id.read_menu_comment_bt:
                    if (BookReadActivity.this.book != null) {
                        Intent intent = new Intent(BookReadActivity.this, CommentActivity.class);
                        intent.putExtra("id", BookReadActivity.this.book.getId());
                        intent.putExtra("title", BookReadActivity.this.book.getName());
                        AppNavigator.getInstance().startActivity(BookReadActivity.this, intent);
                    }
                    hideMenu();
                    break;

                case R.id.book_read_menu_last_chapter:
                    pageFactory.scrollToParentChapter();
                    break;

                case R.id.book_read_menu_next_chapter:
                    // At the book's last chapter the end screen opens instead of a chapter change;
                    // isLastPage(false) ignores the page within the chapter.
                    if (isLastPage(false)) {
                        openEndPage();
                    } else {
                        pageFactory.scrollToNextChapter();
                    }
                    break;
                case R.id.book_read_menu_novel_list_bt:
                    hideMenu();
                    dirsViewPager.setCurrentItem(0);
                    openDrawer(GravityCompat.START);
                    break;
                case R.id.book_read_menu_auto_read_bt:
                    toggleAutoRead();
                    readMenuView.setAutoReadType(BookshelfManager.getInstance().getAutoReadType());
                    break;
                case R.id.book_read_menu_read_aloud_bt:

                    // Only prepares the engine; speech starts later in voiceListener.onInitResult.
                    TtsPluginManager.getInstance().prepareEngine(BookReadActivity.this, BookReadActivity.this.voiceListener);

                    break;
                case R.id.book_read_menu_cache_bt:
                    if (localFile) {
                        ToastUtils.show(BookReadActivity.this, R.string.tips_local_import_tips_txt);
                        break;
                    }
                    // A book already on the shelf always gets the dialog. A book not on the shelf
                    // gets it only when the shelf has room, and is added after a successful
                    // download.
                    boolean notOnShelf = shelfManager.findCollectBook(getBookId()) == null;
                    if (!notOnShelf || !shelfManager.isShelfFull(BookReadActivity.this,
                            false)) {
                        showCacheDialog(notOnShelf);
                    }
                    break;

                case R.id.book_read_menu_font_lessen_bt:
                case R.id.book_read_menu_font_add_bt:
                    // Font changes lay the chapter out again only when isChapterReady is false for
                    // it, the same rule as the font bus event.
                    if (!BookshelfManager.getInstance().isChapterReady(BookReadActivity.this.getChapter(BookReadActivity.this.chapterId), false)) {
                        PageSizeHolder.getInstance().applyFont(BookshelfManager.getInstance().getFont());
                        BookReadActivity.this.pageFactory.reloadCurrentChapter();
                    }
                    break;
                case R.id.read_menu_read_orientation:
                    // Switches the requested orientation, stores the new choice, and tells the
                    // presenter, menu, curl view and scroll view to rebuild for the new size;
                    // postReadEvent notifies other bus listeners.
                    boolean isPortrait = BookshelfManager.getInstance().isPortrait();
                    if (isPortrait) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    BookshelfManager.getInstance().setPortrait(!isPortrait);
                    pageFactory.onLayoutChanged();
                    pageFactory.clearPageView();
                    readMenuView.onOrientationChanged();
                    if (pageView != null) {
                        pageView.onOrientationChanged();
                    }
                    if (scrollPaintView != null) {
                        scrollPaintView.resetSize();
                    }
                    postReadEvent();
                    break;
                case R.id.book_read_menu_readaloud_men:
                    speakText("1");
                    break;
                case R.id.book_read_menu_readaloud_women:
                    speakText("0");
                    break;
                case R.id.book_read_menu_readaloud_logout:
                    stopVoice();
                    ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_voice_is_exit_txt));
                    break;
                case R.id.book_read_menu_auto_read_exit:

                    stopAutoRead();
                    ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_auto_read_is_exit_txt));

                    break;

                case R.id.view_readmenu_popview_add_bookmark:
                    // Saves a bookmark with the cached text of the current page, then refreshes
                    // the bookmark icon.
                    ChapterBean chapter = getChapter(chapterId);
                    if (chapter != null) {
                        String cid = chapter.getOid();
                        String cname = chapter.getName();
                        BookshelfManager.getInstance().addBookmark(BookReadActivity.this, getBookId(), cid, cname, BookReadActivity.this.chapterCache.getPageText(cid, readPage), readPage);
                        updateBookmark();
                    }
                    break;

                case R.id.view_readmenu_popview_share:
                    if (BookReadActivity.this.book != null) {
                        AppActions.showAdAt(BookReadActivity.this, book.getName(), 2);
                    }
                    break;
                case R.id.view_readmenu_popview_back_error:
                    if (!(localFile || book == null)) {
                        String msg = ResourceUtils.getString(BookReadActivity.this, R.string.book_chapter_faild_back_txt, book.getName(), chapterName, chapterId);
                        AppActions.showAdById(BookReadActivity.this, msg, "");
                    }

                    break;
            }
        }
    };


    /**
     * A book not on the shelf gets an add dialog. Confirming adds it at the current position and
     * closes, unless the shelf is full, in which case nothing closes. Cancelling just closes.
     * Books already on the shelf close directly, unless a menu popup is open, which is dismissed
     * instead.
     */
    private void exitReader() {
        try {
            if (shelfManager != null && shelfManager.findCollectBook(getBookId()) == null) {
                showTipDialog(this, ResourceUtils.getString(this, R.string.txt_is_add_bookshlef_txt), new DialogTips.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (!shelfManager.isShelfFull(BookReadActivity.this, true)) {
                            try {
                                if (book != null) {
                                    shelfManager.addToShelf(BookReadActivity.this, book, chapterId, chapterName, readPage, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            onBackPressed();
                        }
                    }
                }, new DialogTips.CancelListener() {
                    @Override
                    public void onCancel() {
                        onBackPressed();
                    }
                }, true);
                return;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if (this.readMenuView.isPopupShowing()) {
            this.readMenuView.dismissPopup();
        } else {
            onBackPressed();
        }
    }

    /**
     * Back closes one layer at a time: bookmark editing, left drawer, right drawer, menu, voice
     * mode, then auto reading; only when none is active does it go on to exitReader.
     */
    private void handleBackKey() {
        try {
            if (this.bookmarkFragment != null && this.bookmarkFragment.isEditing()) {
                this.bookmarkFragment.exitEditMode();
                return;
            } else if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                closeDrawer(GravityCompat.START);
                return;
            } else if (this.drawerLayout.isDrawerOpen(GravityCompat.END)) {
                closeDrawer(GravityCompat.END);
                return;
            } else if (this.readMenuView.isMenuShowing()) {
                hideMenu();
                return;
            } else if (this.speaking) {
                stopVoice();
                ToastUtils.show(this, ResourceUtils.getString(this, R.string.book_voice_is_exit_txt));
                return;
            } else if (this.autoReading) {
                stopAutoRead();
                ToastUtils.show(this, ResourceUtils.getString(this, R.string.book_auto_read_is_exit_txt));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        exitReader();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackKey();
        } else if (!this.autoReading && !this.speaking && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            result = true;
            if (event.getRepeatCount() == 0) {
                if (BookshelfManager.getInstance().isVolumeFlipPage()) {
                    if (BookshelfManager.getInstance().getPageType() == 2) {
                        this.pageFactory.moveToNextChapter();
                    } else {
                        this.pageFactory.nextPage();
                    }
                    hideMenu();
                } else {
                    result = false;
                }
            }
        } else if (this.autoReading || this.speaking || keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return super.onKeyDown(keyCode, event);
        } else {
            result = true;
            if (event.getRepeatCount() == 0) {
                if (BookshelfManager.getInstance().isVolumeFlipPage()) {
                    if (BookshelfManager.getInstance().getPageType() == 2) {
                        this.pageFactory.moveToPreviousChapter();
                    } else {
                        this.pageFactory.previousPage();
                    }
                    hideMenu();
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        if ((this.autoReading || this.speaking || keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (this.autoReading || this.speaking || keyCode != KeyEvent.KEYCODE_VOLUME_UP)) {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * Stops the engine and leaves voice mode. In curl mode the curl view is hidden and set to the
     * list's current chapter, then shown again 200 ms later.
     */
    private void stopVoice() {
        TtsPluginManager.getInstance().stop();
        this.speaking = false;
        this.readMenuView.hideVoiceMenu();
        this.readMenuView.resetVoiceState();
        this.pageFactory.setVoiceEnabled(false);
        if (BookshelfManager.getInstance().getPageType() == 2) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    pageView.setVisibility(View.INVISIBLE);
                    pageFactory.setCurrentChapterAt(BookReadActivity.this.bookListView.getCurrentPosition());
                }
            });
            if (this.pageView != null) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageView.setVisibility(View.VISIBLE);
                    }
                }, 200);
            }
        }
    }

    /**
     * Only hides when shown, so it can be called from any path.
     */
    private void hideMenu() {
        if (this.readMenuView.isMenuShowing()) {
            this.readMenuView.hideMenu();
        }
    }

    /**
     * Locates the current chapter in the menu's catalog whenever the menu opens, once the catalog
     * exists.
     */
    private void showMenu() {
        this.readMenuView.showMenu();
        if (BookshelfManager.getInstance().hasCatalog(getBookId())) {
            this.readMenuView.locateChapter(getBookId(), this.chapterId);
        }
    }

    private void toggleMenu() {
        if (this.readMenuView.isMenuShowing()) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (!BookshelfManager.getInstance().isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏
        }

        try {
            if (SampleApplicationLike.getAppClient().isNight()) {
                getDelegate().setLocalNightMode(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        if (BookshelfManager.getInstance().isFullscreenMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setWindowStatusBarColor(this, android.R.color.black);
        }
        setContentView(R.layout.activity_read_book);
        hasNavBar = ImmersiveHelper.hasNavigationBar(this);
        if (hasNavBar && ImmersiveHelper.isReadImmersion()) {
            ImmersiveHelper.setImmersive(this, false, false);
        }
        this.screenAwakeHelper = new ScreenAwakeHelper(this);
        initViews();
        applyReadBackground();
        loadBook();
        loadAd();
        registerBatteryReceiver();
        scheduleAutoRead();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (this.lastTickTime == this.lastEventTime) {
            this.chapterCache.clearCache();
        }
        if (this.batteryReceiver != null) {
            unregisterReceiver(this.batteryReceiver);
        }
        if (this.adController != null) {
            this.adController.destroy();
        }
        if (this.pageFactory != null) {
            this.pageFactory.release();
        }
        BookshelfManager.getInstance().release();
        cancelAutoReadTimers();
        uiHandler.removeCallbacksAndMessages(this);
    }

    @Override
    public void onBackPressed() {
        ParamHolder paramHolder = new ParamHolder();
        paramHolder.setName("refresh_shelf_book");
        EventBus.getDefault().post(paramHolder);
        finish();
        ImmersiveHelper.immersive = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!BookshelfManager.getInstance().isPortrait()) {
            ImmersiveHelper.immersive = true;
        }
        this.screenAwakeHelper.restoreBrightness();
        if (this.adController != null) {
            this.adController.pause();
        }
        if (this.autoReading) {
            if (this.scrollPaintView != null) {
                this.scrollPaintView.stop();
            }
            this.screenAwakeHelper.keepScreenOn(false);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (!this.autoReading) {
            scheduleAutoRead();
        }
        if (this.screenAwakeHelper != null) {
            this.screenAwakeHelper.updateBrightness();
        }
        if (this.adController != null) {
            this.adController.resume();
        }
        if (this.hasNavBar) {
            if (ImmersiveHelper.isReadImmersion()) {
                ImmersiveHelper.setImmersive(this, false, false);
            }
        }
        if (this.autoReading) {
            if (this.scrollPaintView != null) {
                this.scrollPaintView.start();
                this.readMenuView.hideAutoReadMenu();
            }
            this.screenAwakeHelper.keepScreenOn(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBrightnessObserver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBrightnessObserver();
    }

    /**
     * Tells bus listeners that the reading layout changed; sent on orientation and focus changes.
     */
    private void postReadEvent() {
        ParamHolder holder = new ParamHolder();
        holder.setName(BookConstants.EVENT_READ_LAYOUT_CHANGED);
        EventBus.getDefault().post(holder);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        postReadEvent();
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            ImmersiveHelper.immersive = true;
            return;
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImmersiveHelper.immersive = false;
            }
        }, 1000);
    }
}
