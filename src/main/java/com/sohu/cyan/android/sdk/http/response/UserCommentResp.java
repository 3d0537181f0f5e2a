/*
 * The signed-in user's posted comments, as ReplySendComment entries, with error fields.
 */
package com.sohu.cyan.android.sdk.http.response;

import com.sohu.cyan.android.sdk.entity.ReplySendComment;

import java.util.List;

public class UserCommentResp extends CyanBaseResp {
    public List<ReplySendComment> comments;
}
