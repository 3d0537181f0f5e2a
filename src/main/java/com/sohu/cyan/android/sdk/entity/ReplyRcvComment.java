package com.sohu.cyan.android.sdk.entity;

import java.util.List;

/**
 * A reply the signed-in user received: the reply, the user's comment it answers and its topic.
 */
public class ReplyRcvComment {
    public long comment_id;
    public long topic_id;
    public String content;
    public String replied_content;
    public String topic_title;
    public long create_time;
    public Passport passport;
    public List<Attachment> attachments;
}
