/*
 * Binds book chapter pages into a paged reader list and puts an ad in the spare space below the
 * text on a chapter's last page. Each bind tags the page view and the ad layout with a string
 * built from chapter name, id, page count and current page, so the layout callback and refreshPage
 * can find them again through the pager with findViewWithTag. The content view reports its
 * laid-out size through PageLayoutCallback, and the height left over chooses between an insert ad,
 * a text link or no ad. setInlineAdEnabled switches the item layout and the page view's size.
 */
package com.nornenix.ebook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.ChapterAdManager;
import com.nornenix.ebook.app.ad.ChapterInsertAdManager;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookContentTextView;
import com.nornenix.ebook.app.widget.BookPageTextView;
import com.nornenix.ebook.app.widget.BookTitleTextView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import org.json.JSONObject;

public class ChapterAdapter extends BaseRecyclerAdapter<BookChapter> {
    /**
     * Pixel thresholds for the height left under the page text: above 160dp an insert ad or text
     * link may show, and between 60dp and 160dp only a text link.
     */
    private static final int LARGE_AD_MIN_HEIGHT = DisplayUtils.dpToPxRounded(160.0f);
    private static final int SMALL_AD_MIN_HEIGHT = DisplayUtils.dpToPxRounded(60.0f);
    private RelativeLayout.LayoutParams adLayoutParams;
    private ChapterInsertAdManager chapterAdController;
    private ChapterAdManager fallbackAdController;
    /**
     * Added to adHeight to give the page view's height when inline ads are on.
     */
    private int extraHeight;
    private String loadFailedTip;
    /**
     * Cached by bindItem, where mode 1 hides the title and page views; hasLastPageAd reads the
     * mode again and rules out ads in mode 2.
     */
    private int readMode;
    private int horizontalPadding;
    /**
     * Pixel value from AdConfig, used both in the page view's height and as its bottom padding.
     */
    private int adHeight;
    private String reloadTip;
    private RecyclerViewPager pager;
    private Activity activity;
    private boolean inlineAdEnabled;

    /**
     * The context must be a BookReadActivity, because it is cast and kept as the activity that ads
     * are shown in.
     */
    public ChapterAdapter(final Context context, RecyclerViewPager recyclerViewPager) {
        super(context);
        // runOnUiThread runs the Runnable at once on the UI thread, so the managers are set before
        // the constructor returns; from another thread they are set later, which is why destroyAds
        // checks them for null.
        try {
            ((BookReadActivity) context).runOnUiThread(new Runnable() {
                public void run() {
                    chapterAdController = ChapterInsertAdManager.getInstance();
                    fallbackAdController = ChapterAdManager.getInstance();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity = (BookReadActivity) context;
        this.pager = recyclerViewPager;
        if (adLayoutParams == null) {
            adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        loadFailedTip = ResourceUtils.getString(context, R.string.tips_load_faild_txt);
        reloadTip = ResourceUtils.getString(context, R.string.tips_reload_txt);
        horizontalPadding = DisplayUtils.dpToPxRounded(15.0f);
        extraHeight = DisplayUtils.dpToPxRounded(30.0f);
        adHeight = AdConfig.getInstance().getAdPaddingPx();
    }

    @Override
    public int getItemLayoutId(int i) {
        // bindItem checks only the ad layout for null and uses the other views directly, so both
        // layouts must hold those views.
        return inlineAdEnabled
                ? R.layout.item_read_list_content_adview_layout
                : R.layout.item_read_list_content_layout;
    }

    public void destroyAds() {
        if (chapterAdController != null) {
            chapterAdController.release();
        }
        if (fallbackAdController != null) {
            fallbackAdController.clear();
        }
    }

    @Override
    public void bindItem(BaseViewHolder baseViewHolder, int i, BookChapter bookChapter) {
        // The title view shows this fallback name, but the tags below still use getChapterName as
        // stored.
        String chapterName= bookChapter.getChapterName();
        if(TextUtils.isEmpty(chapterName)) {
            chapterName = BookshelfManager.getInstance().getChapterName(bookChapter.getNovelid(), bookChapter.getChapterId());
        }

        BookPageTextView readContentView=(BookPageTextView)baseViewHolder.getView(R.id.book_read_slide_page_txt);
        // The tag includes the current page, so refreshPage finds this view only when given a
        // chapter with the same name, id and page values as here.
        readContentView.setTag(pageViewTag(bookChapter));
        readContentView.setPage(bookChapter.getReadPage(), bookChapter.getAllPage());
        if (inlineAdEnabled) {
            // The view is adHeight plus 30dp tall, and its bottom padding of
            // adHeight keeps the page text clear of that band.
            readContentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.adHeight + this.extraHeight));
            readContentView.setPadding(this.horizontalPadding, 0, this.horizontalPadding, this.adHeight);
        }

        BookTitleTextView chapterNameView=(BookTitleTextView)baseViewHolder.getView(R.id.book_read_chapter_name_txt);
        chapterNameView.setText(chapterName);

        // Computed once, it decides both the ad layout's visibility and whether the content view
        // gets a layout callback.
        final boolean hasLastPageAd = hasLastPageAd(bookChapter);
        LinearLayout adLayout = (LinearLayout) baseViewHolder.getView(R.id.item_read_adview_layout);
        if (!(adLayout == null)) {
            adLayout.setTag(adLayoutTag(bookChapter));
            if (hasLastPageAd) {
                adLayout.setVisibility(View.VISIBLE);
            } else {
                adLayout.setVisibility(View.GONE);
            }
        }
        final ImageView closeButton=(ImageView)baseViewHolder.getView(R.id.adview_close_bt);
        // Hidden on every bind because holders are reused, and shown again only when the insert ad
        // config reports isClosed.
        closeButton.setVisibility(View.GONE);
        PageLayoutCallback pageLayoutCallback=new PageLayoutCallback() {
            // This bookChapter is the one the content view passes back, and its ad layout is found
            // through the pager by tag rather than taken from this holder.
            public void onPageLayout(float curWidth, float curHeight, BookChapter bookChapter){
                try {
                        LinearLayout adLayoutView = (LinearLayout) pager.findViewWithTag(adLayoutTag(bookChapter));
                        if (adLayoutView != null) {
                            // Clearing first keeps a repeated layout pass from stacking a second
                            // ad on the first.
                            adLayoutView.removeAllViews();
                            // The remaining page height decides which ad, if any, fits
                            if (curHeight > ChapterAdapter.LARGE_AD_MIN_HEIGHT) {
                                // The text link is used only when the insert ad is disabled, not
                                // when it is enabled with a null config. Example: 200dp left,
                                // insert off and text link on, gives a centred text link.
                                if (AdConfig.getInstance().isInsertRectEnabled()) {
                                    JSONObject insertRect = AdConfig.getInstance().getInsertRect();
                                    if (insertRect != null) {
                                        chapterAdController.showChapterAd(adLayoutView, activity, insertRect, bookChapter, curWidth, curHeight);
                                        if (AdConfig.getInstance().isClosed(insertRect)) {
                                            closeButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else if (AdConfig.getInstance().isTextLinkEnabled()) {
                                    JSONObject textLink = AdConfig.getInstance().getTextLink();
                                    if (textLink != null) {
                                        adLayoutView.setGravity(Gravity.CENTER_HORIZONTAL);
                                        fallbackAdController.showChapterAd(adLayoutView, activity, textLink, bookChapter, curHeight);
                                    }
                                }
                            } else if (ChapterAdapter.SMALL_AD_MIN_HEIGHT < curHeight & curHeight < ChapterAdapter.LARGE_AD_MIN_HEIGHT) {
                                if (AdConfig.getInstance().isTextLinkEnabled()) {
                                    JSONObject textLink = AdConfig.getInstance().getTextLink();
                                    if (textLink != null) {
                                        fallbackAdController.showChapterAd(adLayoutView, activity, textLink, bookChapter, curHeight);
                                    }
                                }
                            } else {
                                adLayoutView.setVisibility(View.GONE);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        };


        BookContentTextView bookContentView = (BookContentTextView) baseViewHolder.getView(R.id.item_read_content_view);
        bookContentView.setVisibility(View.VISIBLE);
        // Pages without an ad get no callback, so the content view does no ad work for them.
        if (!hasLastPageAd) {
            pageLayoutCallback = null;
        }
        bookContentView.setContent(bookChapter, chapterName, pageLayoutCallback);

       LinearLayout errorLayout=(LinearLayout)baseViewHolder.getView(R.id.item_read_error_layout);
        // Hidden on each bind and shown below only for a failed chapter, since a reused holder may
        // still show an earlier error.
        errorLayout.setVisibility(View.GONE);

        readMode = BookshelfManager.getInstance().getReadMode();
        if (readMode == 1) {
            chapterNameView.setVisibility(View.GONE);
            readContentView.setVisibility(View.GONE);
        } else {
            chapterNameView.setVisibility(View.VISIBLE);
            readContentView.setVisibility(View.VISIBLE);
        }

        try {
            if(bookChapter.getValues() != null && bookChapter.getValues().size() >0){
                // A failed load is marked by the first entry of getValues reading LOAD_FAILED; an
                // exception while checking is only logged.
                if ("LOAD_FAILED".equals(bookChapter.getValues().get(0).toString())) {
                    errorLayout.setVisibility(View.VISIBLE);
                    baseViewHolder.setText(R.id.item_read_error_tips_txt, loadFailedTip);
                    baseViewHolder.setText(R.id.item_read_error_reload_bt, reloadTip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void refreshPage(BookChapter bookChapter) {
        // Does nothing when no view in the pager carries the tag, for example when that page is
        // not currently shown.
        BookPageTextView readContentView = (BookPageTextView) pager.findViewWithTag(pageViewTag(bookChapter));
        if (readContentView != null) {
            readContentView.invalidate();
        }
    }

    // Only the last page of a chapter with several pages carries an ad, never in read mode 2
    private boolean hasLastPageAd(BookChapter bookChapter) {
        boolean pageAdEnabled = true;
        // Example: 5 pages with page 5 showing gives true; page 3 of 5, any single-page chapter,
        // or read mode 2 gives false.
        if (BookshelfManager.getInstance().getReadMode() == 2 || bookChapter.getAllPage() <= 1 || bookChapter.getReadPage() != bookChapter.getAllPage()) {
            pageAdEnabled = false;
        }
        return pageAdEnabled;
    }

    private String adLayoutTag(BookChapter bookChapter) {
        // Example: name "Ch1", id 7, 5 pages, page 5 gives "Ch1==7=5=5=adViewLayout".
        return bookChapter.getChapterName() + "==" + bookChapter.getChapterId() + "=" + bookChapter.getAllPage() + "=" + bookChapter.getReadPage() + "=adViewLayout";
    }

    private String pageViewTag(BookChapter bookChapter) {
        // Only the suffix differs from the ad tag, so a page view tag and an ad layout tag can
        // never be equal.
        return bookChapter.getChapterName() + "==" + bookChapter.getChapterId() + "=" + bookChapter.getAllPage() + "=" + bookChapter.getReadPage() + "=BookPageTextView";
    }

    /**
     * The flag is read by both getItemLayoutId and bindItem.
     */
    public void setInlineAdEnabled(boolean enabled) {
        this.inlineAdEnabled = enabled;
    }

    public interface PageLayoutCallback {
        void onPageLayout(float width, float height, BookChapter bookChapter);
    }
}
