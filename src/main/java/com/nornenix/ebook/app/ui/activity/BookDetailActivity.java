/*
 * Shows one book. The fields carried by the "book" extra are painted at once; BookDetailPresenter
 * then loads the full record and CommentManager loads a comment preview, and both report through
 * the CommentSimpleView member view, whose showBook repaints the screen and replaces the book
 * field. Five buttons share one click listener: add to shelf, recommend, read, catalogue and all
 * comments. The add button is rechecked against the shelf on every resume. A detail banner is set
 * up only when the ad config enables it, and it follows the screen's pause, resume and destroy.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.BannerAdManager;
import com.nornenix.ebook.app.adapter.CommentAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.bookshelf.sync.BookDetailPresenter;
import com.nornenix.ebook.app.bookshelf.sync.CommentManager;
import com.nornenix.ebook.app.bookshelf.view.CommentSimpleView;
import com.nornenix.ebook.app.net.manager.JsonCallback;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.BookImageView;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;

import org.json.JSONObject;

import java.util.List;

/**
 * A book (extra "book", at least its id): its info from the server, a hit for it, a preview of
 * its comments ("more" opens them all); it goes on the shelf, is recommended, read, or its catalogue opened. The view
 * that the presenter and the comments fill is a member (an activity has a getUserId of its own).
 */
public class BookDetailActivity extends BaseActivity {
    /**
     * Starts as the extra and is replaced when the presenter delivers the loaded book, so later
     * clicks use the loaded data.
     */
    private Book book;
    private BookDetailPresenter presenter;
    private CollectRepository shelf = new CollectRepository();
    private TextView addButton;
    private LinearLayout commentLayout;
    /**
     * Null unless a detail banner was set up, so each lifecycle call checks it.
     */
    private BannerAdManager banner;

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            // Each of the five wired views is told apart by its id.
            switch (v.getId()) {
                case R.id.book_detail_add_bt:
                    // Adds only when isShelfFull reports room; updateShelfButton then disables the
                    // button, so this screen cannot add the book twice.
                    if (!shelf.isShelfFull(BookDetailActivity.this, true)) {
                        shelf.addBook(BookDetailActivity.this, book, true);
                        ToastUtils.show(BookDetailActivity.this, R.string.add_bookshlef_txt);
                        updateShelfButton();
                    }
                    break;
                case R.id.book_detail_recommend_bt:
                    presenter.addRecommend(book.getId(), new JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject object) {
                            // Shows the envelope's "info" text; optString gives an empty string if
                            // it is missing.
                            ToastUtils.show(BookDetailActivity.this, object.optString("info"));
                        }

                        @Override
                        public void onFailure(String error) {
                            ToastUtils.show(BookDetailActivity.this, error);
                        }
                    });
                    break;
                case R.id.book_detail_read_bt:
                    open(BookReadActivity.class);
                    break;
                case R.id.book_detail_dir_bt:
                    open(BookNovelDirActivity.class);
                    break;
                case R.id.book_detail_comment_more_layout:
                    // The comments screen gets the book id and name as its "id" and "title"
                    // extras.
                    Intent intent = new Intent(BookDetailActivity.this, CommentActivity.class);
                    intent.putExtra("id", book.getId());
                    intent.putExtra("title", book.getName());
                    AppNavigator.getInstance().startActivity(BookDetailActivity.this, intent);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        initTopBarOnlyTitle(R.id.book_detail_actionbar, R.string.book_detail_title_txt);
        // The caller must pass a Book; showBook and the presenter calls use it at once.
        book = (Book) getIntent().getSerializableExtra("book");
        addButton = findViewById(R.id.book_detail_add_bt);
        commentLayout = findViewById(R.id.book_detail_comment_layout);
        // All five views share clickListener.
        for (int id : new int[]{R.id.book_detail_add_bt, R.id.book_detail_recommend_bt, R.id.book_detail_read_bt, R.id.book_detail_dir_bt, R.id.book_detail_comment_more_layout}) {
            findViewById(id).setOnClickListener(clickListener);
        }
        showBook(book);
        // view is a field initialised at construction, so it exists before onCreate passes it
        // here.
        presenter = new BookDetailPresenter(view);
        presenter.loadBook(book.getId());
        presenter.addHit(book.getId());
        // Comments report to the same view and fill commentLayout independently of the book load.
        new CommentManager(view).loadComments(book.getId(), book.getName());
        loadAd();
    }

    /** The detail banner, until it is closed. */
    private void loadAd() {
        JSONObject ad = AdConfig.getInstance().getBannerDetail();
        // Needs both the enabled flag and a banner config; otherwise the ad layout is not touched.
        if (AdConfig.getInstance().isBannerDetailEnabled() && ad != null) {
            final View adLayout = findViewById(R.id.adview_layout);
            banner = new BannerAdManager();
            // The layout is shown only when setup succeeds. Closing sets bannerDetailClosed on the
            // shared AdConfig, hides the layout and destroys the banner.
            if (banner.setup(adLayout, this, ad, new AdConfig.CloseListener() {
                @Override
                public void onClose(int from) {
                    AdConfig.getInstance().bannerDetailClosed = true;
                    adLayout.setVisibility(View.GONE);
                    banner.destroy();
                }
            })) {
                adLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a banner that was set up is paused.
        if (banner != null) {
            banner.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (banner != null) {
            banner.destroy();
        }
    }

    /** The reader or the catalogue, at the chapter the shelf has read up to. */
    private void open(Class<?> screen) {
        // The reader and the catalogue both receive the book and a starting chapter.
        Intent intent = new Intent(this, screen);
        intent.putExtra("book", book);
        CollectBook collectBook = shelf.findCollectBook(book.getId());
        // A book on the shelf opens at its saved read chapter; a book not on the shelf opens at
        // getFirstChapterId().
        intent.putExtra("readChapterId", collectBook == null ? book.getFirstChapterId() : collectBook.getReadChapterId());
        AppNavigator.getInstance().startActivity(this, intent);
    }

    private void updateShelfButton() {
        boolean onShelf = shelf.findCollectBook(book.getId()) != null;
        // On the shelf, the button is disabled and shows the same text as the added toast.
        addButton.setEnabled(!onShelf);
        addButton.setText(onShelf ? R.string.add_bookshlef_txt : R.string.book_detail_add_txt);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the button matches the shelf whenever the screen comes back
        // to the front.
        updateShelfButton();
        if (banner != null) {
            banner.resume();
        }
    }

    private void showBook(Book book) {
        // Keeps the latest book, so open and the comment extras use what was last shown.
        this.book = book;
        ((TextView) findViewById(R.id.book_detail_name_txt)).setText(book.getName());
        ((TextView) findViewById(R.id.book_detail_author_txt)).setText(ResourceUtils.getString(this, R.string.book_detail_author_txt, valueOf(book.getAuthor())));
        ((TextView) findViewById(R.id.book_detail_category_txt)).setText(ResourceUtils.getString(this, R.string.book_detail_category_txt, valueOf(book.getCName())));
        ((TextView) findViewById(R.id.book_detail_last_chapter_txt)).setText(ResourceUtils.getString(this, R.string.book_detail_last_chapter_txt, valueOf(book.getLastChapter())));
        ((TextView) findViewById(R.id.book_detail_intro_text)).setText(book.getDesc());
        // Loads the cover only when there is an image address; otherwise the image view is left as
        // it is.
        if (!TextUtils.isEmpty(book.getImg())) {
            BookImageLoader.displayImage(book.getImg(), (BookImageView) findViewById(R.id.book_detail_image));
        }
    }

    private static String valueOf(String text) {
        // Turns null into an empty string before it goes into a format text.
        return text == null ? "" : text;
    }

    private final CommentSimpleView view = new CommentSimpleView() {
        @Override
        public void showBook(Book book) {
            BookDetailActivity.this.showBook(book);
        }

        @Override
        public void showEmpty() {
            // A failed book load shows a toast and keeps what the extra already painted.
            ToastUtils.show(BookDetailActivity.this, R.string.tips_loadfaild_txt);
        }

        /** The comments as the comment list shows them, three lines each. */
        @Override
        public void showComments(List<CommentItem> comments) {
            // Clears the previous content first, so a second load does not stack lists; an empty
            // list shows the no-comment text instead.
            commentLayout.removeAllViews();
            if (comments.isEmpty()) {
                onLoadFailed();
                return;
            }
            RecyclerView list = new RecyclerView(BookDetailActivity.this);
            list.setLayoutManager(new FullyLinearLayoutManager(BookDetailActivity.this));
            CommentAdapter adapter = new CommentAdapter(BookDetailActivity.this, 3);
            adapter.addAll(comments);
            list.setAdapter(adapter);
            commentLayout.addView(list);
        }

        @Override
        public void onLoadFailed() {
            // Replaces whatever the comment area held with one line of no-comment text.
            commentLayout.removeAllViews();
            TextView text = new TextView(BookDetailActivity.this);
            text.setText(R.string.book_detail_no_comment_txt);
            commentLayout.addView(text);
        }

        @Override
        public String getUserId() {
            // Always gives an empty user id.
            return "";
        }
    };

    @Override
    protected int getToolBarMenuView() {
        // 0 gives the toolbar no menu, so onItemMenuSelected is never reached from one.
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
    }
}
