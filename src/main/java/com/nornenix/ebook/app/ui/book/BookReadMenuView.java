/*
 * Drives the reader's overlay menu. onFinishInflate takes the five bar groups by child index and
 * routes every item's click to onClick. onClick stores setting changes in BookshelfManager, or
 * posts a named ParamHolder event, or calls the hosting BookReadActivity directly. Only items that
 * break out of its switch reach the listener from setCallBackListener. The seek bar moves through
 * a chapter list loaded from LitePal and guarded by this object's lock, because setBook may run
 * off the UI thread. locateChapter loads the list and places the bar. The view must live in a
 * BookReadActivity, because reader() casts the context to that class.
 */
package com.nornenix.ebook.app.ui.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.activity.ReadFontActivity;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ScreenAwakeHelper;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's menu over the page. Its children are five groups that start hidden: the top bar,
 * the "more" popup, the bottom bar, the read-aloud bar and the auto-read bar. The reader's items
 * go to the reader's listener; a setting item stores its setting first (font size, night,
 * eye-shield) or tells the reader by event (line spacing, page colour), and the items show the
 * settings in force; the font and "more settings" items open their screens.
 */
public class BookReadMenuView extends FrameLayout implements View.OnClickListener {
    /**
     * Every id here must exist in the inflated layout. Otherwise findViewById returns null and the
     * wiring loop in onFinishInflate throws NullPointerException.
     */
    private static final int[] ITEM_IDS = {R.id.read_menu_back, R.id.read_menu_reload_chapter,
            R.id.read_menu_report_failed, R.id.read_menu_chang_source, R.id.read_menu_comment_bt,
            R.id.read_menu_more_bt, R.id.view_readmenu_popview_add_bookmark, R.id.view_readmenu_popview_share,
            R.id.view_readmenu_popview_back_error, R.id.book_read_menu_last_chapter, R.id.book_read_menu_next_chapter,
            R.id.book_read_menu_font_lessen_bt, R.id.book_read_menu_font_add_bt, R.id.read_menu_font_bt, R.id.read_menu_eyeshield_bt,
            R.id.read_menu_day_night_switch_bt, R.id.read_menu_read_orientation, R.id.read_menu_interval_less_bt,
            R.id.read_menu_interval_add_bt, R.id.read_menu_keep_screen_bt, R.id.read_menu_more_set_bt,
            R.id.book_read_menu_novel_list_bt, R.id.book_read_menu_auto_read_bt, R.id.book_read_menu_read_aloud_bt,
            R.id.book_read_menu_cache_bt, R.id.book_read_menu_readaloud_men, R.id.book_read_menu_readaloud_women,
            R.id.read_menu_voice_slow_bt, R.id.read_menu_voice_fast_bt, R.id.book_read_menu_readaloud_logout,
            R.id.read_menu_auto_slow_bt, R.id.read_menu_auto_fast_bt, R.id.book_read_menu_auto_read_exit};
    /** Items a local book has no use for. */
    private static final int[] ONLINE_IDS = {R.id.read_menu_reload_chapter, R.id.read_menu_report_failed,
            R.id.read_menu_chang_source, R.id.book_read_menu_cache_bt, R.id.view_readmenu_popview_back_error};
    /**
     * These are assigned by child index in onFinishInflate, so the layout must keep the five
     * groups in exactly this order.
     */
    private View topBar, popup, bottomBar, voiceBar, autoBar;
    private SeekBar chapterSeek;
    private View.OnClickListener listener;
    private ScreenAwakeHelper screenHelper;
    /**
     * Holds only non-group rows of bookId, each with its position set to its index in this list.
     * The seek bar's progress is that index.
     */
    private final List<ChapterBean> chapters = new ArrayList<>();
    private String bookId;
    /** Read-aloud speed 0..9 and auto-read speed 1..10, as the engine and the overlay start. */
    private int voiceSpeed = 5;
    private int autoSpeed = 2;

    public BookReadMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        topBar = getChildAt(0);
        popup = getChildAt(1);
        bottomBar = getChildAt(2);
        voiceBar = getChildAt(3);
        autoBar = getChildAt(4);
        chapterSeek = findViewById(R.id.read_menu_chapter_seek);
        chapterSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags act, previewing the chapter with false. Progress set in code by
                // locateChapter has fromUser false, so it loads nothing.
                ChapterBean bean = fromUser ? chapterAt(progress) : null;
                if (bean != null) {
                    reader().onChapterLoaded(false, bean);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Releasing the thumb commits with true on the final position. A position outside
                // the list gives null and is ignored.
                ChapterBean bean = chapterAt(bar.getProgress());
                if (bean != null) {
                    reader().onChapterLoaded(true, bean);
                }
            }
        });
        for (int id : ITEM_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        // Children of these three groups are not in ITEM_IDS. onClick recognises them by their
        // parent's id and reads their value from the String tag.
        for (int group : new int[]{R.id.read_menu_bg_group, R.id.read_menu_page_group, R.id.read_menu_auto_group}) {
            ViewGroup items = findViewById(group);
            for (int i = 0; i < items.getChildCount(); i++) {
                items.getChildAt(i).setOnClickListener(this);
            }
        }
        // Run after wiring so the items show the stored settings straight away.
        refreshTheme();
    }

    public void bindScreenHelper(ScreenAwakeHelper helper) {
        screenHelper = helper;
    }

    public void setCallBackListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        BookshelfManager settings = BookshelfManager.getInstance();
        // Group items are handled before the switch. Background tags are colour strings; page and
        // auto-read tags must be numeric strings, or Integer.parseInt throws. None of the three
        // reaches the listener.
        int parent = ((View) v.getParent()).getId();
        if (parent == R.id.read_menu_bg_group) {
            settings.setBgColor((String) v.getTag());
            refreshTheme();
            // The page colour reaches the reader only through this named event.
            post("backgorund_view_id");
            return;
        } else if (parent == R.id.read_menu_page_group) {
            settings.setPageType(Integer.parseInt((String) v.getTag()));
            // The menu closes before resetPage so the reader redraws with the new page type.
            hideMenu();
            reader().resetPage();
            return;
        } else if (parent == R.id.read_menu_auto_group) {
            settings.setAutoReadType(Integer.parseInt((String) v.getTag()));
            setAutoReadType(settings.getAutoReadType());
            return;
        }
        switch (v.getId()) {
            case R.id.read_menu_more_bt:
                popup.setVisibility(isPopupShowing() ? GONE : VISIBLE);
                return;
            case R.id.book_read_menu_font_lessen_bt:
            case R.id.book_read_menu_font_add_bt:
                // Font size steps by 2 sp within 12..36. From 36, add gives 38, so the method
                // returns without storing and without telling the listener. In range, break lets
                // the listener see the click.
                int size = settings.getFontSize() + (v.getId() == R.id.book_read_menu_font_add_bt ? 2 : -2);
                if (size < 12 || size > 36) {
                    return;
                }
                settings.setFontSize(size);
                break;
            case R.id.read_menu_interval_less_bt:
            case R.id.read_menu_interval_add_bt:
                // Spacing steps by 2 within 0..30; a press past either end does nothing. Unlike
                // font size, the change reaches the reader only by event, never by the listener.
                int spacing = settings.getLineSpacing() + (v.getId() == R.id.read_menu_interval_add_bt ? 2 : -2);
                if (spacing >= 0 && spacing <= 30) {
                    settings.setLineSpacing(spacing);
                    post("interval_view_action");
                }
                return;
            case R.id.read_menu_day_night_switch_bt:
                // Night and eye-shield only flip the stored state, then break so the listener can
                // react.
                SampleApplicationLike.getAppClient().setNight(!SampleApplicationLike.getAppClient().isNight());
                break;
            case R.id.read_menu_eyeshield_bt:
                PreferenceHelper.getInstance().putBoolean("SP_BOOK_EYESHIELD_KEY", !isEyeShield());
                break;
            case R.id.read_menu_voice_slow_bt:
            case R.id.read_menu_voice_fast_bt:
                // Clamped to 0..9. At 9, fast stays 9 but speakSegment(9) is still called.
                voiceSpeed = Math.max(0, Math.min(9, voiceSpeed + (v.getId() == R.id.read_menu_voice_fast_bt ? 1 : -1)));
                reader().speakSegment(voiceSpeed);
                return;
            case R.id.read_menu_auto_slow_bt:
            case R.id.read_menu_auto_fast_bt:
                // Clamped to 1..10. From 2, two slow presses give 1 and then 1 again.
                autoSpeed = Math.max(1, Math.min(10, autoSpeed + (v.getId() == R.id.read_menu_auto_fast_bt ? 1 : -1)));
                reader().setScrollSpeed(autoSpeed);
                return;
            case R.id.read_menu_more_set_bt:
                hideMenu();
                AppNavigator.getInstance().startActivity(getContext(), new Intent(getContext(), BookMoreSetActivity.class));
                return;
            case R.id.read_menu_font_bt:
                hideMenu();
                AppNavigator.getInstance().startActivity(getContext(), new Intent(getContext(), ReadFontActivity.class));
                return;
            case R.id.read_menu_keep_screen_bt:
                // Toggles between 4 (always on) and 0 (system). A timed mode 1..3 becomes 4 on a
                // press. Without bindScreenHelper, only the setting is stored.
                boolean keep = settings.getScreenCloseMode() != 4;
                settings.setScreenCloseMode(keep ? 4 : 0);
                if (screenHelper != null) {
                    screenHelper.keepScreenOn(keep);
                }
                refreshTheme();
                return;
            case R.id.view_readmenu_popview_add_bookmark:
            case R.id.view_readmenu_popview_share:
            case R.id.view_readmenu_popview_back_error:
                // Popup items close the popup and then go on to the listener.
                dismissPopup();
                break;
            default:
                break;
        }
        // Reached only by cases that break or by default. The listener is null until
        // setCallBackListener is called.
        if (listener != null) {
            listener.onClick(v);
        }
    }

    private BookReadActivity reader() {
        // Throws ClassCastException if the view is hosted by any other context.
        return (BookReadActivity) getContext();
    }

    /**
     * The event carries only its name, so these strings must stay exactly as receivers compare
     * them.
     */
    private void post(String name) {
        ParamHolder holder = new ParamHolder();
        holder.setName(name);
        EventBus.getDefault().post(holder);
    }

    private boolean isEyeShield() {
        return PreferenceHelper.getInstance().getBoolean("SP_BOOK_EYESHIELD_KEY", false);
    }

    public boolean isMenuShowing() {
        // The menu counts as open by the bottom bar alone.
        return bottomBar.getVisibility() == VISIBLE;
    }

    public void showMenu() {
        // The auto-read and voice bars close first, so they never show together with the main
        // bars.
        hideAutoReadMenu();
        hideVoiceMenu();
        topBar.setVisibility(VISIBLE);
        bottomBar.setVisibility(VISIBLE);
    }

    public void hideMenu() {
        topBar.setVisibility(GONE);
        bottomBar.setVisibility(GONE);
        // Closing the menu also closes the "more" popup, so the popup never stays open on its own.
        dismissPopup();
    }

    public boolean isAutoReadMenuShowing() {
        return autoBar.getVisibility() == VISIBLE;
    }

    public void showAutoReadMenu() {
        autoBar.setVisibility(VISIBLE);
    }

    public void hideAutoReadMenu() {
        autoBar.setVisibility(GONE);
    }

    public boolean isVoiceMenuShowing() {
        return voiceBar.getVisibility() == VISIBLE;
    }

    public void showVoiceMenu() {
        voiceBar.setVisibility(VISIBLE);
    }

    public void hideVoiceMenu() {
        voiceBar.setVisibility(GONE);
    }

    /** Reading aloud ended: its bar goes. */
    public void resetVoiceState() {
        // View.post queues the work on the UI thread, so this can be called from other threads.
        post(new Runnable() {
            @Override
            public void run() {
                hideVoiceMenu();
            }
        });
    }

    public boolean isPopupShowing() {
        return popup.getVisibility() == VISIBLE;
    }

    public void dismissPopup() {
        popup.setVisibility(GONE);
    }

    /** The bars keep clear of what the page keeps clear of (the status bar under immersion). */
    public void applyTopPadding() {
        // Looks up the page among the parent's views, so the parent must be a View. With no page
        // found, the padding is 0.
        View page = ((View) getParent()).findViewById(R.id.read_book_layout);
        setPadding(0, page == null ? 0 : page.getPaddingTop(), 0, 0);
    }

    /** Read immersion switched: the system bars follow it, and the bars line up with the page. */
    public void setImmersionRead(Activity activity) {
        if (ImmersiveHelper.isReadImmersion()) {
            ImmersiveHelper.setImmersive(activity, false, false);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        applyTopPadding();
    }

    /** Fullscreen on or off: the bars line up with the page again. */
    public void setFullScreen(boolean fullScreen) {
        // The padding is taken again from the page, which already reflects the fullscreen state.
        applyTopPadding();
    }

    /** The book read: its catalogue gives the chapters' positions (called off the UI thread too). */
    public void setBook(Book book) {
        if (book != null) {
            // A null book leaves the current chapter list unchanged.
            loadChapters(book.getId());
        }
    }

    private synchronized void loadChapters(String id) {
        if (id == null) {
            return;
        }
        // Kept so findChapter can reload when the list is empty.
        bookId = id;
        chapters.clear();
        for (ChapterBean bean : DataSupport.where("novelId = ?", id).find(ChapterBean.class)) {
            if (!bean.isGroup()) {
                // Positions count only chapter rows. Rows volume, ch1, ch2 give ch1 position 0 and
                // ch2 position 1.
                bean.setPosition(chapters.size());
                chapters.add(bean);
            }
        }
    }

    /** The chapter with its position in the catalogue, or null. */
    public synchronized ChapterBean findChapter(String cid) {
        // If bookId was never set, loadChapters returns at once and the search finds nothing.
        if (chapters.isEmpty()) {
            loadChapters(bookId);
        }
        for (ChapterBean bean : chapters) {
            // A null cid matches nothing, so the result is null.
            if (bean.getOid().equals(cid)) {
                return bean;
            }
        }
        return null;
    }

    public synchronized int getChapterCount() {
        return chapters.size();
    }

    private synchronized ChapterBean chapterAt(int index) {
        return index >= 0 && index < chapters.size() ? chapters.get(index) : null;
    }

    /** Puts the chapter bar at the chapter read. */
    public void locateChapter(String bookId, String cid) {
        // Reloads from the database on every call, so findChapter then searches the fresh list.
        loadChapters(bookId);
        ChapterBean bean = findChapter(cid);
        // With 120 chapters the range is 0..119. An empty catalogue gives max 0, and an unknown
        // chapter puts the bar at 0.
        chapterSeek.setMax(Math.max(0, getChapterCount() - 1));
        chapterSeek.setProgress(bean == null ? 0 : bean.getPosition());
    }

    /** Shows the settings in force: night, eye-shield, colour, page type, auto-read, keep-on. */
    public void refreshTheme() {
        BookshelfManager settings = BookshelfManager.getInstance();
        boolean night = SampleApplicationLike.getAppClient().isNight();
        ((TextView) findViewById(R.id.read_menu_day_night_switch_bt)).setText(night ? "日间" : "夜间");
        findViewById(R.id.read_menu_eyeshield_bt).setSelected(isEyeShield());
        findViewById(R.id.read_menu_keep_screen_bt).setSelected(settings.getScreenCloseMode() == 4);
        ((TextView) findViewById(R.id.read_menu_read_orientation)).setText(settings.isPortrait() ? "横屏" : "竖屏");
        // Under night or eye-shield, the stored colour is not passed, so it is not marked as
        // selected.
        select(R.id.read_menu_bg_group, night || isEyeShield() ? "" : settings.getBgColor());
        setPageType(settings.getPageType());
        setAutoReadType(settings.getAutoReadType());
    }

    private void select(int group, String tag) {
        ViewGroup items = findViewById(group);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            // The tag passed in must not be null. Items without a tag are always deselected.
            item.setSelected(tag.equals(item.getTag()));
        }
    }

    /** A local book: reload, report, change source, cache and error feedback are off. */
    public void setImportFile(boolean importFile) {
        for (int id : ONLINE_IDS) {
            // Disabled items keep their click listener but receive no clicks.
            findViewById(id).setEnabled(!importFile);
        }
    }

    public void setPageType(int type) {
        select(R.id.read_menu_page_group, String.valueOf(type));
    }

    public void setAutoReadType(int type) {
        select(R.id.read_menu_auto_group, String.valueOf(type));
    }

    public void setBookMarkStatus(boolean marked) {
        ((TextView) findViewById(R.id.view_readmenu_popview_add_bookmark)).setText(marked ? "删除书签" : "添加书签");
    }

    /** The screen turned: the menu closes and shows the other way to turn. */
    public void onOrientationChanged() {
        // Hiding first closes any open popup. refreshTheme then updates the orientation label for
        // the new way round.
        hideMenu();
        refreshTheme();
    }
}
