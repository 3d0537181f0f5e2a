package com.sohu.cyan.android.sdk.entity;

import java.util.List;

/**
 * A comment the signed-in user posted.
 */
public class ReplySendComment {
    public String content;
    public String topic_title;
    public long create_time;
    public Passport passport;
    public List<Attachment> attachments;
}
