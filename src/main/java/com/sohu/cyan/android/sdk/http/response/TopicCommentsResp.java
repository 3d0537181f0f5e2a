/*
 * A topic's comments and cmt_sum, plus CyanBaseResp's error_code and error_msg.
 */
package com.sohu.cyan.android.sdk.http.response;

import com.sohu.cyan.android.sdk.entity.Comment;

import java.util.List;

public class TopicCommentsResp extends CyanBaseResp {
    public int cmt_sum;
    public List<Comment> comments;
}
