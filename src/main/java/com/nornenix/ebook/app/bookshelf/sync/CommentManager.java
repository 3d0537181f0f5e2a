/*
 * Loads, posts and likes comments on a book through the Cyan comment SDK, for either a short
 * preview view or a full list view. A manager is built for one of the two, and that choice also
 * fixes the page size. The first load resolves the book's topic and keeps its topic id in a field.
 * Later pages, posts and likes reuse that id, so loadComments or loadCommentsPage must have
 * completed once before publishComment or dingComment. Every SDK answer arrives in a listener,
 * which builds CommentItem rows with cleaned text and formatted times and passes them to whichever
 * view is set.
 */
package com.nornenix.ebook.app.bookshelf.sync;

import android.text.TextUtils;
import android.widget.Toast;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.bookshelf.view.CommentListView;
import com.nornenix.ebook.app.bookshelf.view.CommentSimpleView;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.utils.time.TimeFormatter;
import com.nornenix.ebook.app.widget.LoginDialog;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.Comment;
import com.sohu.cyan.android.sdk.entity.Passport;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicCommentsResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.http.response.UserInfoResp;

import java.util.ArrayList;
import java.util.List;

public class CommentManager {
    private CyanSdk cyanSdk;
    /**
     * Cached after the first successful user-info request and used to show a new comment at once;
     * it stays null until that request returns.
     */
    private UserInfoResp userInfo;

    private CommentListView listView;

    private CommentSimpleView simpleView;

    /**
     * Zero means no topic is resolved yet; loadCommentsPage checks this to decide whether to load
     * the topic first.
     */
    private long topicId;
    private int pageSize;

    /**
     * The preview view shows a page of 3 comments.
     */
    public CommentManager(CommentSimpleView view) {
        this.cyanSdk = SampleApplicationLike.getAppClient().getCyanSdk();
        this.simpleView = view;
        this.pageSize = 3;
    }

    /**
     * The full list shows a page of 10 comments; only this view is used by checkLogin,
     * publishComment and dingComment.
     */
    public CommentManager(CommentListView view) {
        this.cyanSdk = SampleApplicationLike.getAppClient().getCyanSdk();
        this.listView = view;
        this.pageSize = 10;
    }

    /**
     * Shrinks runs of blank lines, turns &quot; back into a quote and trims. Two passes of replace
     * turn up to four newlines into one: "\n\n\n\n" becomes "\n\n", then "\n". Five newlines end
     * as two. Null or empty input is returned as it is.
     */
    private String cleanText(String str) {
        if (!TextUtils.isEmpty(str)) {
            str = str.replace("\n\n", "\n").replace("\n\n", "\n");
            str = str.replace("&quot;", "\"");
            return str.trim();
        }
        return str;
    }

    /**
     * Asynchronous: it returns before userInfo is set. A failed request leaves userInfo null, so
     * the next call tries again.
     */
    private void loadUserInfo() {
        if (userInfo == null) {
            try {
                cyanSdk.getUserInfo(new CyanRequestListener() {
                    @Override
                    public void onRequestSucceeded(Object t) {
                        onUserInfo((UserInfoResp) t);
                    }

                    @Override
                    public void onRequestFailed(CyanException e) {

                    }

                    public void onUserInfo(UserInfoResp resp) {
                        userInfo = resp;
                    }
                });
            } catch (CyanException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the topic for a book by sourceId and title, and requests the given page with it.
     * The other SDK arguments are left blank or zero. Failures go to onLoadFailed on whichever
     * view is set.
     */
    private void loadTopic(final String sourceId, final String title, final int page) {
        String topicId = "";
        String topicUrl = "";
        String topicCategoryId = "";
        int productId = 0;
        int channelId = 0;
        String hotSort = "";
        this.cyanSdk.loadTopic(sourceId, topicId, title, topicUrl, pageSize, page, topicCategoryId, hotSort, productId, channelId, new CyanRequestListener<TopicLoadResp>() {
            @Override
            public void onRequestSucceeded(TopicLoadResp resp) {
                onTopicLoaded(resp);
            }

            @Override
            public void onRequestFailed(CyanException e) {
                if (simpleView != null)
                    simpleView.onLoadFailed();

                if (listView != null)
                    listView.onLoadFailed();
            }

            // Shows the comments that come with the topic (its first page); a later page is
            // requested through loadCommentsPage, now that the topic id is set.
            public void onTopicLoaded(TopicLoadResp resp) {
                try {
                    // Stored on the manager, not in the local topicId above, so later calls go
                    // straight to getTopicComments.
                    CommentManager.this.topicId = resp.topic_id;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The topic response is used as the first page; for any other page the topic is
                // only resolved here and that page is then fetched with the new id.
                if (page != 1) {
                    loadCommentsPage(sourceId, title, page);
                    return;
                }
                List<CommentItem> commentItems = new ArrayList<>();
                try {
                    // Each comment's text is cleaned, its emoji markers unmasked and its time
                    // formatted. An exception stops the loop, and the items built so far are still
                    // shown.
                    for (Comment comment : resp.comments) {
                        comment.content = cyanSdk.unmaskEmoji(cleanText(comment.content));
                        CommentItem commentItem = new CommentItem();
                        commentItem.setComment(comment);
                        commentItem.setCreateTime(TimeFormatter.formatTime(comment.create_time));
                        commentItems.add(commentItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only one view is set, chosen by the constructor; the list view also gets the
                // total comment count.
                if (listView != null) {
                    listView.showComments(commentItems, resp.cmt_sum);
                }
                if (simpleView != null) {
                    simpleView.showComments(commentItems);
                }
            }
        });
    }

    public void loadComments(String sourceId, String title) {
        loadCommentsPage(sourceId, title, 1);
    }

    /**
     * Fetches one page of comments for the topic. Until a topic id is known it goes through
     * loadTopic, which calls back here for pages after the first.
     */
    public void loadCommentsPage(String sourceId, String title, int page) {
        if (topicId == 0) {
            loadTopic(sourceId, title, page);
            return;
        }
        String orderby = "";
        String hotOrderBy = "";
        int sort = 0;
        int replySort = 0;
        // Ordering and sort arguments are left blank or zero; pageSize is 3 or 10, set by the
        // constructor.
        this.cyanSdk.getTopicComments(topicId, pageSize, page, orderby, hotOrderBy, sort, replySort, new CyanRequestListener<TopicCommentsResp>() {
            @Override
            public void onRequestSucceeded(TopicCommentsResp resp) {
                onCommentsLoaded(resp);
            }

            @Override
            public void onRequestFailed(CyanException e) {
                if (simpleView != null)
                    simpleView.onLoadFailed();

                if (listView != null)
                    listView.onLoadFailed();
            }

            public void onCommentsLoaded(TopicCommentsResp resp) {
                List<CommentItem> commentItems = new ArrayList<>();
                try {
                    for (Comment comment : resp.comments) {
                        comment.content = cyanSdk.unmaskEmoji(cleanText(comment.content));
                        CommentItem commentItem = new CommentItem();
                        commentItem.setComment(comment);
                        commentItem.setCreateTime(TimeFormatter.formatTime(comment.create_time));
                        commentItems.add(commentItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (listView != null) {
                    listView.showComments(commentItems, resp.cmt_sum);
                }
                if (simpleView != null) {
                    simpleView.showComments(commentItems);
                }
            }
        });
    }

    /**
     * Logged in means the SDK holds an access token. Otherwise a login dialog opens and the caller
     * stops; the dialog is built from the list view's context.
     */
    private boolean checkLogin() {
        boolean isLogined = cyanSdk.getAccessToken() != null;
        if (!isLogined) {
            new LoginDialog(listView.getContext(), listView.getContext()).show();
        }
        return isLogined;
    }

    /**
     * Posts a comment to the current topic. A toast is shown before the request. On success the
     * new comment is added to the list at once, without reloading the page.
     */
    public void publishComment(final String sourceId, final String content) {
        if (!checkLogin()) return;

        // Started here but answered later; on a first post userInfo may still be null when the
        // submit succeeds.
        loadUserInfo();
        Toast.makeText(listView.getContext(), ResourceUtils.getString(listView.getContext(), R.string.publish_comment_in_txt), Toast.LENGTH_SHORT).show();
        try {
            long replyId = 0;
            String apptype = "";
            int hotRate = 42;
            float replyRate = 1.0f;
            String metaData = "metadata";
            CyanRequestListener<SubmitResp> listener = new CyanRequestListener<SubmitResp>() {
                public void onRequestSucceeded(SubmitResp resp) {
                    onSubmitResult(resp);
                }

                public void onRequestFailed(CyanException e) {
                    Toast.makeText(listView.getContext(), e.errorMessage, Toast.LENGTH_SHORT).show();
                }

                public void onSubmitResult(SubmitResp resp) {
                    Toast.makeText(listView.getContext(), ResourceUtils.getString(listView.getContext(), R.string.publish_success_txt), Toast.LENGTH_SHORT).show();
                    try {
                        // Without user info no local item is added; the comment exists on the
                        // server and appears on the next load.
                        if (userInfo != null) {
                            Comment comment = new Comment();
                            Passport passport = new Passport();
                            passport.nickname = userInfo.nickname;
                            passport.img_url = userInfo.img_url;
                            comment.comment_id = resp.id;
                            comment.passport = passport;
                            comment.create_time = System.currentTimeMillis();
                            // The text entered is used as typed, without cleanText or emoji
                            // unmasking.
                            comment.content = content;
                            CommentItem commentItem = new CommentItem();
                            commentItem.setComment(comment);
                            commentItem.setCreateTime(ResourceUtils.getString(listView.getContext(), R.string.time_just_now_txt));
                            listView.addComment(commentItem);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            cyanSdk.submitComment(topicId, content, replyId, apptype, hotRate, replyRate, metaData, listener);
        } catch (CyanException e) {
            Toast.makeText(listView.getContext(), e.errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Likes (dings) a comment. previousCount is the count the caller showed before, and it decides
     * which message appears.
     */
    public void dingComment(final long commentId, final int previousCount, final DingCallback callback) {
        if (!checkLogin()) return;

        loadUserInfo();
        try {
            cyanSdk.commentAction(topicId, commentId, CyanSdk.CommentActionType.DING, new CyanRequestListener<CommentActionResp>() {
                @Override
                public void onRequestSucceeded(CommentActionResp resp) {
                    onDingResult(resp);
                }

                @Override
                public void onRequestFailed(CyanException e) {
                    ToastUtils.show(listView.getContext(), e.errorMessage);
                }

                public void onDingResult(CommentActionResp resp) {
                    if (callback != null) {
                        // The callback gets the server's count even if it did not change, so the
                        // caller can show the true number.
                        callback.onDing(commentId, resp.count);
                    }
                    // An unchanged count is taken to mean this user had already liked the comment;
                    // a changed count means the like was added.
                    if (previousCount == resp.count) {
                        ToastUtils.show(listView.getContext(), "您已经赞过");
                    } else {
                        ToastUtils.show(listView.getContext(), "点赞成功");
                    }
                }
            });
        } catch (CyanException e) {
        }
    }

    /**
     * Called with the comment id and its like count as the server returns it.
     */
    public interface DingCallback {
        void onDing(long commentId, int ding);
    }
}
