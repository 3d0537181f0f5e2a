/*
 * Shows the comment list for one book and lets the user post new comments or replies to existing
 * ones. The book id and title come from the launching intent. Pages are requested through a
 * CommentManager built with this activity as its view. Results return through showComments,
 * addComment and onLoadFailed, which update the adapter and the page counter. Tapping a row
 * switches the input into reply mode by changing its hint, and the submit listener reads that hint
 * to decide whether to wrap the text as a reply payload.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.CommentAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.bookshelf.sync.CommentManager;
import com.nornenix.ebook.app.bookshelf.view.CommentListView;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.KeyboardUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.BackEditText;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;
import com.sohu.cyan.android.sdk.entity.Comment;

import java.util.List;

import org.json.JSONObject;

/**
 * 书评列表
 */
public class CommentActivity extends BaseRVActivity<CommentItem>
        implements CommentListView {
    /**
     * One-based number of the last requested page: refresh resets it to 1, load more advances it,
     * and a failed load of a later page steps it back.
     */
    protected int currentPage = 1;
    /**
     * Author nickname of the comment being replied to, captured by replyToItem and embedded in the
     * reply payload on submit.
     */
    private String replyName;
    /**
     * Text of the comment being replied to, set together with replyName.
     */
    private String replyContent;
    private String bookId;
    private CommentAdapter adapter;
    private EasyRecyclerView recyclerView;
    private BackEditText commentInput;
    private CommentManager commentPresenter;

    /**
     * Mirrors the input's focus through its focus listener; replyToItem uses it to decide whether
     * a tap closes the input or starts a reply.
     */
    private boolean inputFocused;
    private String title;

    /**
     * Handles taps on child views inside rows; it is registered in setUpRecyclerView for the
     * praise layout and the more view.
     */
    private BaseRecyclerAdapter.OnItemChildClickListener inViewClickListener = new BaseRecyclerAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(View view, View viewChild, final Integer position) {
            switch (viewChild.getId()) {
                case R.id.item_comment_praise_layout:
                    try {
                        Comment comment = adapter.getItem(position).getComment();
                        // Sends the current support count; the callback returns the comment id and
                        // new count, which are written back into the matching row.
                        commentPresenter.dingComment(comment.comment_id, comment.support_count, new CommentManager.DingCallback() {
                            @Override
                            public void onDing(long commentId, int support_count) {
                                try {
                                    // Matching by id rather than by position keeps the update on
                                    // the right comment even if rows shifted, for example after
                                    // addComment inserts at the top.
                                    for (CommentItem commentItem : adapter.getAllData()) {
                                        if (commentId == commentItem.getComment().comment_id) {
                                            commentItem.getComment().support_count = support_count;
                                            CommentActivity.this.adapter.notifyDataSetChanged();
                                            // Only the first row with a matching id is updated
                                            // before returning.
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.visible_more_view:
                    try {
                        // The expanded mark is keyed by the comment id as a string, so it follows
                        // the comment rather than its row position.
                        adapter.markExpanded(String.valueOf(adapter.getItem(position).getComment().comment_id));
                        adapter.notifyDataSetChanged();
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
     * Handles the submit button wired in initView.
     */
    private DebouncedClickListener submitListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.submit_comment:
                    try {
                        String input;
                        // Input is trimmed first, so whitespace-only text counts as empty and
                        // shows a toast instead of posting.
                        if (!TextUtils.isEmpty(input = commentInput.getText().toString().trim())) {
                            // Caps the comment at 400 characters; for example, a 450-character
                            // entry is sent as its first 400.
                            if (input.length() > 400) {
                                input = input.substring(0, 400);
                            }
                            // Reply mode is inferred from the hint. Any hint other than the
                            // default one set by updateReplyHint for an empty name means a reply
                            // target was chosen.
                            boolean isReply = !commentInput.getHint().equals(ResourceUtils.getString(CommentActivity.this, R.string.book_comment_me_say_txt));
                            try {
                                if (isReply) {
                                    // The quoted original is also capped at 400 characters, so the
                                    // payload carries at most 400 of each text.
                                    if (!TextUtils.isEmpty(replyContent)) {
                                        if (replyContent.length() > 400) {
                                            replyContent = replyContent.substring(0, 400);
                                        }
                                    }
                                    // Replies are sent as a "[reply]"-prefixed JSON payload
                                    JSONObject replyData = new JSONObject();
                                    try {
                                        replyData.put("by_reply_name", replyName);
                                        replyData.put("by_reply_content", replyContent);
                                        replyData.put("comment", input);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The result is "[reply]" followed by the JSON text with the
                                    // keys by_reply_name, by_reply_content and comment;
                                    // replyToItem strips the same prefix when reading a reply.
                                    input = ("[reply]" + replyData.toString());
                                }
                                // The presenter reports the outcome through addComment, which
                                // closes the input on success.
                                commentPresenter.publishComment(bookId, input);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.show(CommentActivity.this, ResourceUtils.getString(CommentActivity.this, R.string.comment_please_input_content_txt));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Tapping a row either dismisses an open input or starts a reply to that row.
        replyToItem(position);
    }

    private void replyToItem(int position) {
        try {
            // If the input already had focus, this tap only clears it and restores the default
            // hint. Otherwise focus is requested and the reply is set up.
            if (setInputFocused(inputFocused)) {
                return;
            }
            if (position <= adapter.getCount()) {
                Comment comment = adapter.getItem(position).getComment();
                replyName = comment.passport.nickname;
                replyContent = comment.content;
                // A comment that is itself a reply is stored as "[reply]" plus JSON, and only its
                // "comment" field is quoted so that nested payloads are not quoted whole. If
                // parsing fails, replyContent keeps the text with the prefix removed.
                if (replyContent.startsWith("[reply]")) {
                    try {
                        replyContent = replyContent.substring("[reply]".length(), replyContent.length());
                        replyContent = new JSONObject(replyContent).optString("comment");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                updateReplyHint(replyName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty name restores the default hint and hides the keyboard; a name shows the reply hint
     * with that name and opens the keyboard. Both branches discard any text typed so far.
     */
    private void updateReplyHint(String replyName) {
        try {
            if (TextUtils.isEmpty(replyName)) {
                commentInput.setText("");
                commentInput.setHint(ResourceUtils.getString(this, R.string.book_comment_me_say_txt));
                KeyboardUtils.hideKeyboard(this);
            } else {
                commentInput.setText("");
                commentInput.setHint(ResourceUtils.getString(this, R.string.book_comment_reply_txt, replyName));
                KeyboardUtils.showKeyboard(commentInput, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onEventCallback(ParamHolder params) {

    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        try {
            // Going back to page 1 makes showComments clear the list before adding the results.
            currentPage = 1;
            commentPresenter.loadCommentsPage(bookId, title, currentPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        try {
            // Advances before the request, and onLoadFailed undoes it. For example, with page 2
            // shown, load more asks for page 3; if that fails, currentPage returns to 2, so the
            // next load more asks for page 3 again.
            currentPage++;
            commentPresenter.loadCommentsPage(bookId, title, currentPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when it closed an input that had focus. It is called with true from the
     * back key, list touches and a successful post to close the input and reset reply mode.
     */
    private boolean setInputFocused(boolean focused) {
        if (focused) {
            commentInput.clearFocus();
            updateReplyHint("");
            return true;
        } else {
            commentInput.requestFocus();
            return false;
        }
    }

    private void initView() {
        // The book id and title from the intent extras "id" and "title" are used for every page
        // request and every post.
        bookId = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        initTopBarOnlyTitle(R.id.comment_actionbar, title);
        recyclerView = findViewById(R.id.easy_recyclerview);
        commentInput = findViewById(R.id.search_input_et);
        commentInput.setBackListener(new BackEditText.OnBackListener() {
            @Override
            public void onBack(TextView thisView) {
                setInputFocused(true);
            }
        });
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                inputFocused = hasFocus;
            }
        });
        findViewById(R.id.submit_comment).setOnClickListener(submitListener);
        // Touching the list closes the input; returning false leaves scrolling and clicks to the
        // list.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setInputFocused(true);
                return false;
            }
        });
    }

    private void setUpRecyclerView() {
        // The presenter receives this activity as its CommentListView and calls back into it with
        // results.
        commentPresenter = new CommentManager(this);
        adapter = new CommentAdapter(this);
        initAdapter(recyclerView, adapter, true,true);
        // Shows the refresh indicator until showComments turns it off.
        recyclerView.setRefreshing(true);
        adapter.setOnInViewClickListener(R.id.item_comment_praise_layout, inViewClickListener);
        adapter.setOnInViewClickListener(R.id.visible_more_view, inViewClickListener);
        adapter.setOnItemClickListener(this);
    }

    @Override
    public Activity getContext() {
        return this;
    }

    @Override
    public void addComment(CommentItem item) {
        try {
            if (item != null) {
                // A new comment goes at the top, and the input is then closed and reset, leaving
                // reply mode. A null item means posting failed.
                adapter.addTop(0, item);
                adapter.notifyDataSetChanged();
                setInputFocused(true);
            } else {
                ToastUtils.show(this, R.string.comment_failure_txt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showComments(List<CommentItem> comments, int totalcount) {
        recyclerView.setRefreshing(false);
        try {
            // Page 1 replaces the old list and later pages append. An empty page stops further
            // load more.
            if (currentPage == 1) {
                adapter.clear();
            }
            adapter.addAll(comments);
            adapter.notifyDataSetChanged();
            if (comments.size() == 0) {
                adapter.stopMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFailed() {
        try {
            // Only later pages are rolled back; page 1 stays at 1.
            if (currentPage > 1) {
                currentPage--;
            }
            loaddingError();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        setWindowStatusBarColor(this, R.color.app_normal_color);
        initView();
        // Must run after initView, because it uses the recyclerView found there.
        setUpRecyclerView();
    }
}
