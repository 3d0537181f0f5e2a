/*
 * Shows a topic's comments on one screen: a top bar whose button closes the activity, a bottom bar
 * whose button opens CyanPostCommentActivity for a new comment, and a ListView between them filled
 * by a CyanSdk topic-load request. The first response sets topicId and totalPageCount, caches
 * every comment and nested reply in commentMap, and installs CommentAdapter2. That adapter's rows
 * are a hot header, the hot comments, a latest header and the latest comments, followed by a
 * loading footer. Scrolling the footer into view fetches the next page through loadNextPage, and
 * each idle scroll state downloads avatars and attachment thumbnails for the rows on screen.
 * replyId is set when the post screen is opened and read back in onActivityResult, which in floor
 * style rebuilds the posted comment with its reply chain from commentMap and inserts it at the top
 * of the latest comments.
 */
package com.sohu.cyan.android.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.Attachment;
import com.sohu.cyan.android.sdk.entity.Comment;
import com.sohu.cyan.android.sdk.entity.Passport;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.ImageDownloader;
import com.sohu.cyan.android.sdk.http.ImageRequestListener;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;
import com.sohu.cyan.android.sdk.http.response.ImageResp;
import com.sohu.cyan.android.sdk.http.response.TopicCommentsResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.ui.cmttoolbar.TextButton;
import com.sohu.cyan.android.sdk.ui.cmtview.BorderLineLinearLayout;
import com.sohu.cyan.android.sdk.ui.cmtview.FloorItem;
import com.sohu.cyan.android.sdk.ui.cmtview.ImagePopWindow;
import com.sohu.cyan.android.sdk.ui.cmtview.IndentItem;
import com.sohu.cyan.android.sdk.ui.cmtview.IndentListItem;
import com.sohu.cyan.android.sdk.ui.cmtview.ListHead;
import com.sohu.cyan.android.sdk.ui.cmtview.ListItem;
import com.sohu.cyan.android.sdk.ui.cmtview.PopWindow;
import com.sohu.cyan.android.sdk.util.CollectionUtils;
import com.sohu.cyan.android.sdk.util.DatabaseHelper;
import com.sohu.cyan.android.sdk.util.DensityUtils;
import com.sohu.cyan.android.sdk.util.EmojiUtils;
import com.sohu.cyan.android.sdk.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own OnScrollListener, so the list reports its last visible row and its idle
 * state here for paging and image loading; the listener is attached only once the adapter exists.
 */
@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class CyanCommentActivity extends Activity implements OnScrollListener {

    // Fixed view ids looked up with findViewById in list rows, header rows and the reply popup.
    // The private ones also mark children added at bind time, so a recycled row can find and
    // remove them.
    public static int containerViewId = 9010;
    public static int avatarViewId = 9002;
    public static int contentViewId = 9003;
    public static int nicknameViewId = 9004;
    public static int timeViewId = 9005;
    public static int headTitleViewId = 9006;
    public static int supportCountViewId = 9007;
    public static int dingButtonViewId = 9008;
    public static int replyButtonViewId = 9009;
    private static int topViewId = 9001;
    private static int replyContainerId = 9014;
    private static int loadMoreButtonId = 9015;
    private static int ratingBarId=9017;
    private static int attachmentViewId=9018;
    // Static, so it is shared by all instances of the activity; onCreate replaces it, and every
    // ImageDownloader in this class reads it.
    private static DatabaseHelper databaseHelper;
    private RelativeLayout rootLayout;
    private ListView listView;
    private LinearLayout bottomBar;
    private LinearLayout topBar;
    // Adapter-relative index of the last visible row, footer included; onScroll updates it and
    // onScrollStateChanged compares it with getCount().
    private int lastVisibleIndex;
    // Stays 0 until the topic load answers, so the paging test in onScrollStateChanged cannot pass
    // before then.
    private int totalPageCount = 0;
    private LinearLayout bodyLayout;
    // Attachment URLs matching this pattern get a suffix appended for a thumbnail; those matching
    // the next pattern are rewritten to a cropped 75x75 form, both in loadVisibleImages.
    Pattern imagePattern = Pattern.compile("http://img\\.itc\\.cn/.*");
    Pattern commentImagePattern = Pattern.compile("http://comment\\.bjcnc\\.(scs|img)\\.sohucs\\.com/.*");

    // Formats create_time, taken as epoch milliseconds, for each comment row and each reply row.
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    // Keyed by comment_id. onActivityResult walks reply chains through this map, so a comment must
    // be cached here before anyone can reply to it.
    private Map<Long, Comment> commentMap = new HashMap<Long, Comment>();// 缓存评论
    private String topicSourceId;
    private String topicTitle;
    // 0 until the intent or the topic-load response supplies it; it is sent with every page, reply
    // and ding request.
    private long topicId;
    // Last page requested. It starts at 1 because the topic load already returns the first page.
    private int pageNo = 1;
    // Comment being replied to, or 0 for a top-level post. The start-reply methods set it, and
    // onActivityResult consumes it down to 0.
    private long replyId;
    private String replyNick;

    // Records the target so onActivityResult can rebuild the reply chain, then opens the post
    // screen with request code 1. The bottom bar calls this with 0 and an empty nickname for a new
    // top-level comment.
    private void startReply(long replyId, String nickname) {
        this.replyId = replyId;
        this.replyNick = nickname;

        Intent intent = new Intent(CyanCommentActivity.this, CyanPostCommentActivity.class);
        intent.putExtra("topic_id", topicId);
        intent.putExtra("reply_id", replyId);
        intent.putExtra("reply_nick", nickname);

        startActivityForResult(intent, 1);
    }

    // Like startReply, but it also passes the author's user_id; the reply popup on a comment or
    // reply row uses it.
    private void startReplyWithUser(long replyId, String nickname, long userId) {
        this.replyId = replyId;
        this.replyNick = nickname;

        Intent intent = new Intent(CyanCommentActivity.this, CyanPostCommentActivity.class);
        intent.putExtra("topic_id", topicId);
        intent.putExtra("reply_id", replyId);
        intent.putExtra("reply_nick", nickname);
        intent.putExtra("user_id", userId);

        startActivityForResult(intent, 1);
    }

    // pageNo is incremented before the request, so the callback need not know which page was asked
    // for. The failure path decrements it again, so the next scroll to the end retries the same
    // page.
    private void loadNextPage(final CommentAdapter2 myAdapter) {
        pageNo++;
        CyanSdk.getInstance(this).getTopicComments(topicId, CyanSdk.config.comment.latestsize, pageNo,
                CyanSdk.config.ui.style, CyanSdk.config.ui.order, CyanSdk.config.ui.depth, CyanSdk.config.ui.sub_size,
                new CyanRequestListener() {

                    public void handleTopicComments(TopicCommentsResp data) {
                        Button nextPage = null;
                        try {
                            // Emoji markers in each content are restored before the comments are
                            // cached and shown, as for the first page.
                            List<Comment> comments = data.comments;
                            for (Comment comm : comments) {
                                comm.content = CyanSdk.unmaskEmoji(comm.content);
                            }
                            // Cached before display, so replies to these comments can be rebuilt
                            // later in onActivityResult.
                            cacheComments(comments);

                            // Position 0 makes addComment append, which keeps the server order and
                            // extends enabledFlags in step with the new rows.
                            for (Comment comm : comments) {
                                myAdapter.addComment(comm, 0);
                            }

                            myAdapter.notifyDataSetChanged();

                            // onScrollStateChanged made the footer visible; hiding it again is
                            // what lets the next page request start.
                            nextPage = findViewById(loadMoreButtonId);
                            nextPage.setVisibility(View.GONE);

                        } catch (NullPointerException e) {
                            // A null response, null list or missing footer ends here; all three
                            // references are logged to show which one was null.
                            Log.e("cyan", "get next page error,data:" + data + ",myAdapter:" + myAdapter
                                    + ",nextPage:" + nextPage);
                        }

                    }

                    @Override
                    public void onRequestFailed(CyanException e) {
                        // On failure the footer is hidden and pageNo restored, so the same page is
                        // requested again on the next scroll to the end.
                        Toast.makeText(CyanCommentActivity.this, e.errorMessage, Toast.LENGTH_SHORT).show();
                        Button nextPage = findViewById(loadMoreButtonId);
                        nextPage.setVisibility(View.GONE);
                        pageNo--;
                    }

                    @Override
                    public void onRequestSucceeded(Object data) {
                        handleTopicComments((TopicCommentsResp) data);
                    }

                });
    }

    // Adds each comment and every one of its nested comments to commentMap. An entry with the same
    // comment_id is replaced, and a comment without nested comments adds only itself.
    private void cacheComments(List<Comment> comments) {
        for (Comment comm : comments) {
            commentMap.put(comm.comment_id, comm);
            if (CollectionUtils.isNotEmpty(comm.comments)) {
                int size = comm.comments.size();
                for (int i = 0; i < size - 1; i++) {
                    commentMap.put(comm.comments.get(i).comment_id, comm.comments.get(i));
                }
                commentMap.put(comm.comments.get(size - 1).comment_id, comm.comments.get(size - 1));
            }

        }
    }

    // Builds the bottom toolbar but does not attach it; onCreate adds it to rootLayout, and these
    // rules pin it to the bottom edge.
    private void createBottomBar() {
        bottomBar = new BorderLineLinearLayout(this, 0);
        bottomBar.setPadding(DensityUtils.dpToPx(this, 15), DensityUtils.dpToPx(this, 12.5f), DensityUtils.dpToPx(this, 15),
                DensityUtils.dpToPx(this, 12.5f));
        bottomBar.setBackgroundColor(CyanSdk.config.ui.toolbar_bg);
        TextButton textButton = new TextButton(this);
        textButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A reply id of 0 marks a top-level comment, so onActivityResult attaches no reply
                // chain to it.
                startReply(0, "");
            }
        });
        bottomBar.addView(textButton);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bottomBar.setLayoutParams(lp);
    }

    // Builds the top toolbar, which holds a single close button and is pinned to the top of
    // rootLayout.
    private void createTopBar() {
        topBar = new BorderLineLinearLayout(this, 3);
        topBar.setPadding(DensityUtils.dpToPx(this, 15), DensityUtils.dpToPx(this, 5), 0,
                DensityUtils.dpToPx(this, 5));
        topBar.setBackgroundColor(CyanSdk.config.ui.toolbar_bg);

        ImageButton closeButton = new ImageButton(this);
        LayoutParams lp = new LayoutParams(DensityUtils.dpToPx(this, 35), DensityUtils.dpToPx(this, 35));
        getResources().getAssets();

        closeButton.setLayoutParams(lp);// 设置ImageButton的大小
        closeButton.setAdjustViewBounds(true);// 使ImageView的大小和图标一样
        closeButton.setScaleType(ScaleType.CENTER_INSIDE);// 居中显示
        closeButton.setPadding(DensityUtils.dpToPx(this, 6.5f), DensityUtils.dpToPx(this, 6.5f), DensityUtils.dpToPx(this, 6.5f),
                DensityUtils.dpToPx(this, 6.5f));
        closeButton.setImageBitmap(CyanSdk.ico05);
        closeButton.setBackgroundResource(0);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing the activity leads to onDestroy, which detaches the views.
                finish();
            }
        });

        topBar.addView(closeButton);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        topBar.setLayoutParams(lp2);

    }

    // Margins of 45dp at the top and 55dp at the bottom keep the list clear of the two bars, which
    // sit in the same RelativeLayout.
    private void createBodyLayout() {
        bodyLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        lp2.setMargins(0, DensityUtils.dpToPx(this, 45), 0, DensityUtils.dpToPx(this, 55));
        bodyLayout.setLayoutParams(lp2);
        bodyLayout.setBackgroundColor(Color.WHITE);
    }

    // Creates the list and its footer, then starts the topic load. The adapter is set only in the
    // response callback, so until the response arrives the list shows nothing.
    private void createListView() {
        listView = new ListView(this);

        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);// 设置焦点不在ListView上

        listView.setFocusable(true);

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        listView.setPadding(DensityUtils.dpToPx(this, 10), 0, 0, DensityUtils.dpToPx(this, 10));
        listView.setLayoutParams(lp);

        listView.setBackgroundColor(Color.WHITE);

        listView.setDivider(null);

        // Footer shown while a further page loads. Its visibility also acts as the in-flight flag
        // that onScrollStateChanged checks before starting another request.
        Button loadMore = new Button(this);
        loadMore.setText("加载中...");
        loadMore.setBackgroundDrawable(null);
        loadMore.setVisibility(View.GONE);
        loadMore.setFocusable(false);
        // The fixed id lets the page callbacks find this footer with findViewById after it is
        // attached.
        loadMore.setId(loadMoreButtonId);
        loadMore.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        loadMore.setGravity(Gravity.CENTER);

        // Loads the hot and latest comments by source id and title; the response carries the
        // topic_id that later requests use.
        CyanSdk.getInstance(this).statListLoadTopic(topicSourceId, null, topicTitle, null, CyanSdk.config.comment.latestsize,
                CyanSdk.config.comment.hotssize, CyanSdk.config.ui.style, CyanSdk.config.ui.order,
                CyanSdk.config.ui.depth, CyanSdk.config.ui.sub_size, new CyanRequestListener() {

                    public void handleTopicLoad(TopicLoadResp data) {

                        // Replaces the intent's topicId with the server's value, which later page,
                        // reply and ding requests send.
                        topicId = data.topic_id;

                        List<Comment> hots = data.hots;
                        for (Comment h : hots) {
                            h.content = CyanSdk.unmaskEmoji(h.content);
                        }

                        List<Comment> latests = data.comments;
                        for (Comment l : latests) {
                            l.content = CyanSdk.unmaskEmoji(l.content);
                        }

                        totalPageCount = data.total_page_no;

                        cacheComments(hots);
                        cacheComments(latests);

                        // The adapter keeps these two lists and changes them: paged and newly
                        // posted comments are added to the latest list.
                        CommentAdapter2 myAdapter = new CommentAdapter2(hots, latests);
                        listView.setAdapter(myAdapter);
                        // Registered only after setAdapter, so every scroll callback finds the
                        // wrapped adapter.
                        listView.setOnScrollListener(CyanCommentActivity.this);
                        // Posted so it runs after layout, when the rows it looks up exist.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                loadVisibleImages();
                            }
                        });
                    }

                    @Override
                    public void onRequestFailed(CyanException e) {
                        Toast.makeText(CyanCommentActivity.this, e.errorMessage, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onRequestSucceeded(Object data) {
                        handleTopicLoad((TopicLoadResp) data);
                    }
                });

        // With a footer added, getAdapter returns a HeaderViewListAdapter, so the code elsewhere
        // unwraps it before use. The footer's position equals CommentAdapter2.getCount().
        listView.addFooterView(loadMore);

        bodyLayout.addView(listView);
    }

    // Adapter over two lists with two header rows. With H hot and L latest comments, row 0 is the
    // hot header, rows 1..H are the hot comments, row H+1 is the latest header, and rows
    // H+2..H+L+1 are the latest comments. For H=2 and L=3 that gives 7 rows, with the latest
    // comments at 4, 5 and 6.
    public class CommentAdapter2 extends BaseAdapter {
        List<Comment> hotComments;
        List<Comment> comments;
        /**
         * One entry per row, true while the row's ding button has not been pressed. Indices follow
         * row positions, so addComment inserts a flag at the new row's index.
         */
        List<Boolean> enabledFlags;

        public CommentAdapter2(List<Comment> hotComments, List<Comment> comments) {
            super();
            this.hotComments = hotComments;
            this.comments = comments;
            enabledFlags = new ArrayList<Boolean>(1000);

            // One flag per row, header rows included, so a flag can be indexed directly by
            // position.
            for (int i = 0; i < hotComments.size() + comments.size() + 2; i++) {
                enabledFlags.add(true);
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * No row is selectable; clicks reach only the child views' own listeners.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            // The +2 counts the two header rows. The wrapping HeaderViewListAdapter counts the
            // footer, not this method.
            return hotComments.size() + comments.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            Object ret = null;
            // Header rows have no comment and return null. The footer position, H+L+2, also falls
            // through to null, and loadVisibleImages relies on that to skip rows without a
            // comment.
            if (position == 0) {

            } else if (position == hotComments.size() + 1) {

            } else if (position <= hotComments.size()) {
                ret = hotComments.get(position - 1);
            } else if (position > hotComments.size() + 1 && position < hotComments.size() + comments.size() + 2) {
                ret = comments.get(position - hotComments.size() - 2);
            }

            return ret;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = null;
            if (position == 0) {
                // With no hot comments, row 0 is an emptied ListHead, so no hot header is shown.
                if (hotComments.size() == 0) {
                    ret = new ListHead(CyanCommentActivity.this);
                    ((ListHead) ret).removeAllViews();
                } else {
                    ret = createHeaderView("热门评论", parent);
                }
            } else if (position == hotComments.size() + 1) {
                ret = createHeaderView("全部评论", parent);
            } else if (position <= hotComments.size()) {
                ret = createCommentView(hotComments.get(position - 1), parent, position, convertView);
            } else if (position > hotComments.size() + 1) {
                ret = createCommentView(comments.get(position - hotComments.size() - 2), parent, position, convertView);
            }

            return ret;
        }

        /**
         * Binds a comment into a row. It reuses viewToCache when that is a comment row, otherwise
         * it creates an IndentListItem or a ListItem according to the configured style. It then
         * adds the reply and attachment views and wires the reply popup and the ding button.
         * Replies and attachments are added on every bind, so a reused row has them removed first.
         */
        protected View createCommentView(final Comment comment, ViewGroup parent, final int position, View viewToCache) {
            final View ret;
            View attachment;
            // A ListHead header row cannot serve as a comment row, so a ListHead passed as
            // convertView is discarded and a new item is built.
            if (!(viewToCache instanceof ListHead) && viewToCache != null) {
                LinearLayout list;
                // Removes what the previous bind added to the container; without this, replies and
                // attachments of earlier comments would pile up in the recycled row.
                View replyContainer = viewToCache.findViewById(replyContainerId);
                if (replyContainer != null) {
                    list = (LinearLayout) viewToCache.findViewById(containerViewId);
                    list.removeView(replyContainer);
                }
                attachment=viewToCache.findViewById(attachmentViewId);
                if(attachment!=null){
                    list = (LinearLayout) viewToCache.findViewById(containerViewId);
                    list.removeView(attachment);
                }
                ret = viewToCache;

            } else {
                if (CyanSdk.config.ui.style.equals("indent")) {
                    ret = new IndentListItem(CyanCommentActivity.this);
                } else {
                    ret = new ListItem(CyanCommentActivity.this);
                }
            }

            // Only the URL tag is set here. loadVisibleImages downloads the image later, and the
            // placeholder set below shows until then.
            final ImageView userLogo = ret.findViewById(avatarViewId);
            userLogo.setTag(comment.passport.img_url);
            TextView publishTime = ret.findViewById(timeViewId);
            TextView userName = ret.findViewById(nicknameViewId);
            final TextView upCount = ret.findViewById(supportCountViewId);
            // Stores the row's original text colors once, so a recycled row that showed the
            // clicked color can be reset below.
            if (upCount.getTag() == null) {
                upCount.setTag(upCount.getTextColors());
            }
            // The rating bar is looked up only when scores are shown.
            if(CyanSdk.config.comment.showScore){
                RatingBar ratingBar=ret.findViewById(ratingBarId);
                ratingBar.setRating(comment.score);
            }
            final ImageView upButton = ret.findViewById(dingButtonViewId);
            final TextView contentText = ret.findViewById(contentViewId);
            userLogo.setScaleType(ScaleType.CENTER_CROP);
            userLogo.setImageDrawable(CyanSdk.ico22);

            String ptime = dateFormat.format(new Date(comment.create_time));
            publishTime.setText(ptime.toString());
            userName.setText(comment.passport.nickname);
            upCount.setText("" + comment.support_count);
            // Shared click handler for the content text and for each reply row. It opens a small
            // popup above the clicked view, and its reply button answers the Comment stored in
            // that view's tag.
            final OnClickListener l = new OnClickListener() {

                @Override
                public void onClick(final View v) {

                    View popwindow = new PopWindow(CyanCommentActivity.this);
                    final PopupWindow pop = new PopupWindow(popwindow, DensityUtils.dpToPx(CyanCommentActivity.this,80),
                            DensityUtils.dpToPx(CyanCommentActivity.this,45), true);
                    pop.setBackgroundDrawable(new ColorDrawable(0));
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    // The x offset centres the popup on the view, and the negative y offset lifts
                    // it above the view. For a 300px view and a 240px popup, the x offset is 150 -
                    // 120 = 30.
                    pop.showAsDropDown(v, v.getWidth() / 2 - pop.getWidth() / 2, -pop.getHeight());
                    pop.setFocusable(true);

                    Button reply = popwindow.findViewById(replyButtonViewId);
                    // The content text and the reply rows each carry their own Comment as a tag,
                    // so one listener replies to whichever of them was clicked.
                    final Comment tag = (Comment) v.getTag();
                    reply.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            pop.dismiss();
                            Log.e("3", "" + tag);
                            startReplyWithUser(tag.comment_id, tag.passport.nickname, tag.passport.user_id);
                        }
                    });
                    pop.setOutsideTouchable(true);
                }
            };
            if (CollectionUtils.isNotEmpty(comment.comments)) {

                // Indent style lists the replies oldest first under the comment and hides every
                // reply after the third until the list is expanded.
                if (CyanSdk.config.ui.style.equals("indent")) {
                    List<Comment> replyPost = comment.comments;
                    // Sorts comment.comments in place, so the cached Comment keeps this order
                    // afterwards.
                    Collections.sort(replyPost, new Comparator<Comment>() {
                        @Override
                        public int compare(Comment a, Comment b) {

                            return a.getCreate_time().compareTo(b.getCreate_time());
                        }
                    });
                    // Reply rows get ids 1..j, and the expand handler uses those ids to find the
                    // hidden rows.
                    final int j = replyPost.size();
                    BorderLineLinearLayout list = ret.findViewById(containerViewId);

                    LinearLayout replyContainer = new LinearLayout(CyanCommentActivity.this);
                    replyContainer.setOrientation(LinearLayout.VERTICAL);
                    replyContainer.setPadding(0, 2, 0, 0);
                    replyContainer.setId(replyContainerId);
                    replyContainer.setBackgroundColor(629178496);
                    // Nicknames of replies already listed, used to name the target of a reply to a
                    // reply. A target that does not come earlier in the sorted list is not named.
                    Map<Long, String> nicks = new HashMap<Long, String>();
                    int i = 1;
                    for (Comment r : replyPost) {
                        nicks.put(r.comment_id, r.passport.nickname);
                        IndentItem body = new IndentItem(CyanCommentActivity.this);
                        // Ids start at 1 and are unique only inside replyContainer, which is where
                        // the expand handler looks them up.
                        body.setId(i);
                        body.setTag(r);
                        TextView indentTime = body.findViewById(IndentItem.timeViewId);
                        indentTime.setText(dateFormat.format(new Date(r.create_time)).toString());
                        TextView indentContext = body.findViewById(IndentItem.contentViewId);
                        String con = new String();
                        // A reply to the top-level comment, or to a reply not listed earlier,
                        // shows only its author; any other shows "author: 回复 @target".
                        if (r.reply_id == comment.comment_id || !nicks.containsKey(r.reply_id)) {
                            con = r.passport.nickname + " :  " + r.content;
                        } else {
                            con = r.passport.nickname + ":  " + "回复" + " @" + nicks.get(r.reply_id).toString() + " :  "
                                    + r.content;
                        }
                        indentContext.setText(EmojiUtils.replaceEmojiCodes(con , CyanCommentActivity.this ));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        body.setOnClickListener(l);
                        // With more than three replies, rows from 4 onward start hidden; for j=5,
                        // rows 4 and 5 are hidden.
                        if (j > 3 && i > 3) {
                            body.setVisibility(View.GONE);
                        }
                        replyContainer.addView(body, lp);
                        i++;
                    }
                    // The expand row appears only when something is hidden. Clicking it removes
                    // the row itself and shows rows 4..j.
                    if (j > 3) {
                        final RelativeLayout more = new RelativeLayout(CyanCommentActivity.this);
                        LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        TextView textMore = new TextView(CyanCommentActivity.this);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        textMore.setPadding(DensityUtils.dpToPx(CyanCommentActivity.this,10), DensityUtils.dpToPx(CyanCommentActivity.this,10), 0, DensityUtils.dpToPx(CyanCommentActivity.this,15));
                        textMore.setTextColor(CyanSdk.config.ui.list_title);
                        textMore.setText("显示隐藏楼层");
                        more.addView(textMore, lp);
                        final int k = j;
                        more.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                more.setVisibility(View.GONE);
                                for (int i = 4; i <= k; i++) {
                                    RelativeLayout hide = replyContainer.findViewById(i);
                                    hide.setVisibility(View.VISIBLE);
                                }

                            }
                        });
                        more.setBackgroundColor(Color.WHITE);
                        replyContainer.addView(more, lpr);
                    }
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, 0, DensityUtils.dpToPx(CyanCommentActivity.this, 10));
                    replyContainer.setLayoutParams(lp);
                    list.addView(replyContainer);

                } else {

                    // Floor style shows the replies from the last list element to the first,
                    // numbered as floors. With more than three floors, only the first floor and
                    // the last two stay visible until the list is expanded.
                    final List<Comment> replyPost = comment.comments;
                    final int j = replyPost.size();
                    BorderLineLinearLayout list = ret.findViewById(containerViewId);

                    LinearLayout replyContainer = new LinearLayout(CyanCommentActivity.this);
                    replyContainer.setOrientation(LinearLayout.VERTICAL);
                    replyContainer.setPadding(2, 2, 2, 2);
                    replyContainer.setId(replyContainerId);
                    replyContainer.setBackgroundColor(629178496);
                    int i = 1;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    // Iterates backwards, so the last element becomes floor 1. onActivityResult
                    // builds a chain as [direct target, its target, ...], so for a chain [C3, C1],
                    // floor 1 is C1 and floor 2 is C3.
                    for (int k = replyPost.size() - 1; k >= 0; k--) {

                        Comment r = replyPost.get(k);

                        FloorItem body = new FloorItem(CyanCommentActivity.this);
                        body.setId(i);
                        body.setTag(r);

                        TextView floorNumber = body.findViewById(FloorItem.userNameViewId);
                        floorNumber.setText("" + i);
                        TextView floorUserName = body.findViewById(FloorItem.floorNumberViewId);
                        floorUserName.setText(r.passport.nickname);
                        TextView indentContext = body.findViewById(FloorItem.contentViewId);

                        indentContext.setText(EmojiUtils.replaceEmojiCodes(r.content.toString(),CyanCommentActivity.this));
                        LinearLayout.LayoutParams lpfloor = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        body.setOnClickListener(l);
                        // For j=6, floors 2, 3 and 4 are hidden while 1, 5 and 6 show. The expand
                        // handler reveals ids 2..j-2, which is the same set.
                        if (j > 3 && i > 1 && i < j - 1) {
                            body.setVisibility(View.GONE);
                        }
                        replyContainer.addView(body, lpfloor);
                        i++;
                    }
                    if (j > 3) {
                        final RelativeLayout more = new RelativeLayout(CyanCommentActivity.this);
                        LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        TextView textMore = new TextView(CyanCommentActivity.this);
                        RelativeLayout.LayoutParams lpmore = new RelativeLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lpmore.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lpmore.setMargins(0, DensityUtils.dpToPx(CyanCommentActivity.this,15), DensityUtils.dpToPx(CyanCommentActivity.this,10), DensityUtils.dpToPx(CyanCommentActivity.this,15));
                        textMore.setTextColor(CyanSdk.config.ui.list_title);
                        textMore.setText("显示隐藏楼层");
                        more.addView(textMore, lpmore);
                        final int m = j;
                        more.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                more.setVisibility(View.GONE);
                                for (int i = 2; i < m - 1; i++) {
                                    RelativeLayout hide = replyContainer.findViewById(i);
                                    hide.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // Inserted at index 1, right after floor 1, which is where the hidden
                        // floors sit.
                        replyContainer.addView(more, 1, lpr);
                    }

                    // Inserted first in the container, above the rest of the row's content.
                    list.addView(replyContainer, 0, lp);

                }

            }
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            contentText.setLayoutParams(contentParams);
            // Layout, padding and text size are set again on every bind, so reused rows match
            // fresh ones.
            contentText
                    .setPadding(0, DensityUtils.dpToPx(CyanCommentActivity.this,10), 0, DensityUtils.dpToPx(CyanCommentActivity.this,20));
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            contentText.setText(EmojiUtils.replaceEmojiCodes(comment.content.toString(),CyanCommentActivity.this));
            //如果有图，显示出图标
            //设置评论附图
            if(CollectionUtils.isNotEmpty(comment.attachments)){
                // Only the first attachment is shown. It is a 75dp square inserted at index 1 of
                // the container, and loadVisibleImages fills it with a thumbnail URL.
                final Attachment a=comment.attachments.get(0);
                BorderLineLinearLayout list = ret.findViewById(containerViewId);
                final ImageView attachmentView=new ImageView(CyanCommentActivity.this);
                attachmentView.setId(attachmentViewId);
                LinearLayout.LayoutParams s1 = new LinearLayout.LayoutParams(DensityUtils.dpToPx(CyanCommentActivity.this,75), DensityUtils.dpToPx(CyanCommentActivity.this,75));
                attachmentView.setPadding(0, 0, 0, DensityUtils.dpToPx(CyanCommentActivity.this, 15));
                list.addView(attachmentView,1,s1);
                // Tapping opens a full-screen popup and downloads the attachment's full URL into
                // it; tapping the popup closes it again.
                attachmentView.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        View popwindow = new ImagePopWindow(CyanCommentActivity.this);
                        final ImageView image=popwindow.findViewById(ImagePopWindow.imageViewId);
                        ImageDownloader imageDownloader = new ImageDownloader(databaseHelper, new ImageRequestListener() {
                            @Override
                            public void onRequestFailed(CyanException e) {
                                Log.e("download pic error",e.errorMessage);
                            }
                            
                            @Override
                            public void onRequestSucceeded(ImageResp result) {
                                image.setImageBitmap(result.bitmap);
                            }
                        });
                        imageDownloader.execute(a.url);
                        final PopupWindow pop = new PopupWindow(popwindow, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        pop.setBackgroundDrawable(new ColorDrawable(0));
                        pop.showAtLocation(v, Gravity.CENTER, 0, 0);
                        pop.setFocusable(true);
                        popwindow.setOnClickListener(new OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                if(pop.isShowing()){
                                    pop.dismiss();
                                }
                            }
                        });
                    }
                });
            }

            // Restores the ding state from enabledFlags for this position, which is needed because
            // rows are recycled between positions.
            if (enabledFlags.get(position)) {
                upButton.setImageBitmap(CyanSdk.ico20);
                upButton.setBackgroundDrawable(null);
                upCount.setTextColor((ColorStateList) upCount.getTag());
            } else {
                upButton.setImageBitmap(CyanSdk.ico21);
                upButton.setBackgroundDrawable(null);
                upCount.setTextColor(CyanSdk.config.ui.after_clk);
            }

            upButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Acts only once per row. It increments the shown count and writes it back
                    // into the Comment, so a later rebind shows the new value, then sends the ding
                    // request and clears the flag.
                    if (enabledFlags.get(position)) {
                        upCount.setTextColor(CyanSdk.config.ui.after_clk);
                        // The text is the count set during binding, so it parses as an integer.
                        int count = Integer.parseInt(upCount.getText().toString());
                        upCount.setText("" + (count + 1));
                        upButton.setImageBitmap(CyanSdk.ico21);
                        upButton.setBackgroundDrawable(null);
                        // Maps the row back to its list with the same offsets as getItem, so
                        // position H+2 is index 0 of the latest comments.
                        if (position > hotComments.size() + 1) {
                            Comment data = comments.get(position - hotComments.size() - 2);
                            data.support_count = count + 1;
                            comments.set(position - hotComments.size() - 2, data);
                        } else {
                            Comment data = hotComments.get(position - 1);
                            data.support_count = count + 1;
                            hotComments.set(position - 1, data);
                        }

                        try {
                            CyanSdk.getInstance(CyanCommentActivity.this).commentAction(topicId, comment.comment_id,
                                    CyanSdk.CommentActionType.DING, new CyanRequestListener() {

                                        public void handleActionResult(CommentActionResp data) {
                                            // 评论赞/踩成功
                                        }

                                        @Override
                                        public void onRequestFailed(CyanException e) {
                                            Toast.makeText(CyanCommentActivity.this, "不要顶太多次哟~ ",
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onRequestSucceeded(Object data) {
                                            handleActionResult((CommentActionResp) data);
                                        }
                                    });
                        } catch (CyanException e) {
                            e.printStackTrace();
                        }

                        // Cleared once the request has been issued, whatever the outcome, so the
                        // button stays in its clicked state on later binds.
                        enabledFlags.set(position, false);
                    }

                }

            });

            contentText.setTag(comment);
            contentText.setOnClickListener(l);

            return ret;

        }

        /**
         * A new header row is built on every call; getView never reuses convertView for header
         * rows.
         */
        protected View createHeaderView(String title, ViewGroup parent) {
            View ret = new ListHead(CyanCommentActivity.this);
            TextView head = ret.findViewById(headTitleViewId);
            head.setText(title);
            head.setFocusable(false);
            return ret;
        }

        /**
         * Position 0 appends (next page); any other value puts the comment first among the latest
         * comments (new post). Its flag goes to the same row.
         */
        public void addComment(Comment comment, int position) {
            if (position == 0) {
                comments.add(comment);
            } else {

                comments.add(0, comment);
            }
            // Example with H=2 and 7 flags: appending inserts at index 7, while a new post inserts
            // at index 4 (row H+2). The flags of the other latest comments then move down one
            // place together with their rows.
            enabledFlags.add(position == 0 ? enabledFlags.size() : hotComments.size() + 2, true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful posts in floor style are added locally. The request code is not checked,
        // so any result with RESULT_OK is treated as a posted comment.
        if (resultCode == RESULT_OK && CyanSdk.config.ui.style.equals("floor")) {
            // Keeps the soft keyboard hidden when returning from the post screen.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Builds the new comment from the result extras; its create_time is taken from the
            // local clock.
            Comment comm = new Comment();
            comm.passport = new Passport();
            comm.comments = new ArrayList<Comment>();
            Bundle b = data.getExtras();
            comm.comment_id = b.getLong("comment_id");
            comm.content = CyanSdk.unmaskEmoji(b.getString("content"));
            comm.score=b.getInt("score");
            comm.create_time = System.currentTimeMillis();
            comm.passport.img_url = b.getString("img_url");
            comm.passport.nickname = b.getString("nickname");
            boolean anonymous=b.getBoolean("anonymous");
            String attachUrl=b.getString("attachUrl");
            // An attachment is recorded only when the returned URL has text.
            if(StringUtils.hasText(attachUrl)){
                comm.attachments=new ArrayList<Attachment>();
                Attachment a=new Attachment();
                a.url=attachUrl;
                comm.attachments.add(0, a);
            }
            

            comm.reply_id = replyId;

            // walk up the reply chain, consuming replyId
            while(replyId!=0){
                // Each id in the chain is looked up in commentMap. Example: replying to C3, whose
                // reply_id is C1, while C1's reply_id is 0, gives comments [C3, C1] and leaves
                // replyId at 0.
                comm.comments.add(commentMap.get(replyId));
                replyId=commentMap.get(replyId).reply_id;
            }
            
            // If the topic load has not finished there is no adapter yet, and the new comment is
            // not shown.
            if (listView.getAdapter() != null) {
                CommentAdapter2 myAdapter = (CommentAdapter2) ((HeaderViewListAdapter) listView.getAdapter())
                        .getWrappedAdapter();

                // Cached so a later reply to this comment can walk its chain.
                commentMap.put(comm.comment_id, comm);
                // A non-zero position puts it first among the latest comments.
                myAdapter.addComment(comm, 1);
                myAdapter.notifyDataSetChanged();

                // After 200ms the list jumps to the top. After the next layout pass it loads
                // images for the rows that are then visible.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        listView.setSelection(0);
                        listView.getChildAt(0);
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                loadVisibleImages();
                            }
                        });
                    }
                }, 200);
            }
            
            // For an anonymous post, the access token is cleared afterwards.
            if(new Boolean(anonymous)){
                CyanSdk.getInstance(this).setAccessToken(null);
            }
            
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated on each onCreate; because the field is static, the newest instance serves
        // every download in the class.
        databaseHelper = new DatabaseHelper(this);
        Intent i = getIntent();
        topicSourceId = i.getStringExtra("topicSourceId");
        topicTitle = i.getStringExtra("topicTitle");
        // Defaults to 0 when the extra is absent; the topic load replaces it in any case.
        topicId = i.getLongExtra("topicId", 0);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The body, bottom bar and top bar must exist before they are added to rootLayout below.
        // createListView runs after bodyLayout is attached and fills it.
        createBody();

        rootLayout = new RelativeLayout(this);

        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        rootLayout.addView(bodyLayout);

        rootLayout.addView(bottomBar);

        rootLayout.addView(topBar);

        createListView();

        setContentView(rootLayout);

    }

    private void createBody() {
        createBodyLayout();

        createBottomBar();

        createTopBar();

    }

    @Override
    protected void onDestroy() {
        // Detaches the list and both bars and drops the references to the root and the bottom bar.
        bodyLayout.removeAllViews();
        rootLayout.removeAllViews();
        rootLayout = null;
        bottomBar.removeAllViews();
        bottomBar = null;
        super.onDestroy();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With H=2 and L=3 the footer sits at position 7, so it is the last visible row when this
        // value equals 7.
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The scroll listener is set only after setAdapter, so the adapter is always present here.
        CommentAdapter2 myAdapter = (CommentAdapter2) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
       
        // Equal to getCount() only when the footer is the last visible row. Further pages are
        // requested only while pageNo < totalPageCount.
        // The visible footer means a page is still loading, so no other request starts.
        if (lastVisibleIndex == myAdapter.getCount() && pageNo < totalPageCount
                && findViewById(loadMoreButtonId).getVisibility() != View.VISIBLE) {
            Button nextPage = findViewById(loadMoreButtonId);
            nextPage.setVisibility(View.VISIBLE);
            loadNextPage(myAdapter);
        }
        switch (scrollState) {
        // While scrolling, images load only once it stops.
        case OnScrollListener.SCROLL_STATE_IDLE:
            loadVisibleImages();
            break;
        }

    }

    // Downloads avatars and first attachments for the rows now on screen. Child i is adapter
    // position firstVisible + i. Header and footer rows return null from getItem and are skipped.
    // Each call starts new downloads for every visible comment.
    private void loadVisibleImages() {
        int firstIndex = listView.getFirstVisiblePosition();
        int lastIndex = listView.getChildCount();
        for (int i = 0; i < lastIndex; i++) {
            Comment c = (Comment) ((CommentAdapter2)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).getItem(i + firstIndex);
            if (c != null) {
                View view = listView.getChildAt(i);
                // Rows without an avatar URL keep the placeholder set during binding.
                if (StringUtils.hasText(c.passport.img_url)) {

                    final ImageView imageView = view.findViewById(avatarViewId);
                    ImageDownloader imageDownloader = new ImageDownloader(databaseHelper, new ImageRequestListener() {
                        @Override
                        public void onRequestFailed(CyanException e) {
                            Log.e("download pic error", e.errorMessage);
                        }

                        @Override
                        public void onRequestSucceeded(ImageResp result) {
                            if (imageView != null) {
                                imageView.setImageBitmap(result.bitmap);
                            }
                        }
                    });
                    
                    imageDownloader.execute(c.passport.img_url);
                }
                if(CollectionUtils.isNotEmpty(c.attachments)){
                    Attachment a=c.attachments.get(0);
                    // Looked up in the row when this method runs; the callback checks the view for
                    // null before setting the bitmap.
                    final ImageView attachmentView=view.findViewById(attachmentViewId);
                    ImageDownloader attachmentDownloader = new ImageDownloader(databaseHelper, new ImageRequestListener() {
                        @Override
                        public void onRequestFailed(CyanException e) {
                            Log.e("download pic error", e.errorMessage);
                        }

                        @Override
                        public void onRequestSucceeded(ImageResp result) {
                            if (attachmentView != null) {
                                attachmentView.setImageBitmap(result.bitmap);
                            }
                        }
                    });
                    // Chooses a thumbnail URL. A match with the first pattern gets the suffix
                    // appended. A match with the second keeps the path after the domain and places
                    // it behind the crop host's 75x75 fill parameters, so a path of /a/b.jpg ends
                    // the new URL as /a/b.jpg. Any other URL is used unchanged.
                    String url;
                    Matcher m = imagePattern.matcher(a.url);
                    Matcher n = commentImagePattern.matcher(a.url);
                    String s = new String();
                    if (m.matches()) {
                       url = a.url + "_c120";
                    }else if (n.matches()) {
                        String[] l = a.url.split("sohucs\\.com");            
                        url = "http://comment.bjcnc.img.sohucs.com/c_fill,w_75,h_75,a_auto" + l[1];  
                    }else{
                        url=a.url;
                    }
                    attachmentDownloader.execute(url);
                }

            }
        }
    }

}
