package com.nornenix.ebook.app.bean;

import com.sohu.cyan.android.sdk.entity.Comment;

/**
 * A comment as the app lists it: the SDK's comment and its shown time.
 */
public class CommentItem {
    private Comment comment;
    private String createTime;

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
