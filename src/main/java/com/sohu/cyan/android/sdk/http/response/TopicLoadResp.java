/*
 * A loaded topic: its id, cmt_sum, total_page_no, the hots list and the comments list, plus
 * CyanBaseResp's error fields.
 */
package com.sohu.cyan.android.sdk.http.response;

import com.sohu.cyan.android.sdk.entity.Comment;

import java.util.List;

public class TopicLoadResp extends CyanBaseResp {
    public long topic_id;
    public int cmt_sum;
    public int total_page_no;
    public List<Comment> hots;
    public List<Comment> comments;
}
