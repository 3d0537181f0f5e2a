/*
 * Binds comment items into rows that show the avatar, nickname, time, content and praise count. A
 * nonzero maxLines simply caps the content with an ellipsis. With maxLines 0, which the
 * one-argument constructor leaves, content is capped at 6 lines and a "more" view appears when it
 * runs longer. In that mode, comments whose id was recorded through markExpanded show up to 100
 * lines instead. Content that starts with "[reply]" is parsed as JSON and rendered as HTML, with
 * the name of the user being replied to coloured.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.CircleImageView;
import com.sohu.cyan.android.sdk.entity.Comment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommentAdapter extends RecyclerArrayAdapter<CommentItem> {

    /**
     * Works as a set of comment ids, each stored as key to itself by markExpanded, and is only
     * read when maxLines is 0.
     */
    private Map<String, String> expandedIds;
    /**
     * 0 selects the expandable mode, and any other value is used directly as the line cap.
     */
    private int maxLines;
    /**
     * Shown instead of a number when a comment has no support.
     */
    private String starText;

    public CommentAdapter(Context context) {
        super(context);
        expandedIds = new HashMap<>();
        starText = ResourceUtils.getString(context, R.string.book_comment_star_txt);
    }

    public CommentAdapter(Context context, int maxLines) {
        super(context);
        expandedIds = new HashMap<>();
        this.maxLines = maxLines;
        starText = ResourceUtils.getString(context, R.string.book_comment_star_txt);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<CommentItem>(parent, R.layout.item_comment_layout){
            @Override
            public void setData(CommentItem item) {
                super.setData(item);
                try {
                    final Comment comment = item.getComment();
                    BookImageLoader.displayImage(comment.passport.img_url, (CircleImageView) viewHelper.getView(R.id.item_comment_image),
                            R.drawable.user_top_left);
                    viewHelper.setText(R.id.item_comment_username_txt, comment.passport.nickname);
                    viewHelper.setText(R.id.item_comment_time_txt, item.getCreateTime());
                    final TextView moreView = (TextView) viewHelper.getView(R.id.visible_more_view);
                    final TextView contentView = (TextView) viewHelper.getView(R.id.item_comment_content_txt);
                    if(maxLines!=0){
                        contentView.setMaxLines(maxLines);
                        contentView.setEllipsize(TextUtils.TruncateAt.END);
                    }else{
                        // The lookup uses String.valueOf(comment_id), so markExpanded must be
                        // given the id in that same string form.
                        if (expandedIds.containsKey(String.valueOf(comment.comment_id))) {
                            moreView.setVisibility(View.GONE);
                            contentView.setMaxLines(100);
                        } else {
                            contentView.setMaxLines(6);
                            // The line count is only known after the TextView has laid out the new
                            // text, so the check that shows or hides the "more" view is posted to
                            // run afterwards.
                            contentView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (contentView.getLineCount()>6){
                                        moreView.setVisibility(View.VISIBLE);
                                    }else {
                                        moreView.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }

                    String content = comment.content;
                    // For example, "[reply]" followed by
                    // {"comment":"ok","by_reply_name":"a","by_reply_content":"hi"} renders as ok//
                    // @a：hi, with @a in the app's normal colour.
                    if (content.startsWith("[reply]")) {
                        try {
                            content = content.substring("[reply]".length(), content.length());
                            JSONObject json = new JSONObject(content);
                            String by_reply_name = json.optString("by_reply_name");
                            String by_reply_content = json.optString("by_reply_content");
                            String comms = json.optString("comment");
                            content = comms + "//  <font color='" + ResourceUtils.getColorString(R.color.app_normal_color) + "'>@" + by_reply_name + "</font>：" + by_reply_content;
                            contentView.setText(Html.fromHtml(content));
                        } catch (Exception e) {
                            e.printStackTrace();
                            contentView.setText(content);
                        }
                    } else {
                        contentView.setText(comment.content);
                    }
                    TextView countView = (TextView) viewHelper.getView(R.id.item_comment_praise_count_txt);
                    // Zero support shows starText in grey, and any other count shows the number in
                    // blue.
                    countView.setText(comment.support_count==0? starText : String.valueOf(comment.support_count));
                    if(comment.support_count==0){
                        countView.setTextColor(context.getResources().getColor(R.color.color_949494));
                    }else {
                        countView.setTextColor(context.getResources().getColor(R.color.color_3498DB));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected int itemViewType(int position) {
        return 0;
    }

    /**
     * Only affects rows bound after this call, so the caller has to refresh the row to see it
     * expanded.
     */
    public void markExpanded(String key) {
        expandedIds.put(key, key);
    }
}
