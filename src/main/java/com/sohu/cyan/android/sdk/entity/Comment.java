package com.sohu.cyan.android.sdk.entity;

import java.util.List;

public class Comment {
    public long comment_id;
    public String content;
    /** epoch milliseconds */
    public long create_time;
    public int support_count;
    /** the comment this one answers, 0 for a top-level comment */
    public long reply_id;
    public int score;
    public Passport passport;
    /** the replies shown with this comment */
    public List<Comment> comments;
    public List<Attachment> attachments;

    public Long getCreate_time() {
        return create_time;
    }
}
