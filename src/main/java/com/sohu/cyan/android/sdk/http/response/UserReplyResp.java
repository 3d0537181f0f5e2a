/*
 * Replies the signed-in user received, as ReplyRcvComment entries, with error fields.
 */
package com.sohu.cyan.android.sdk.http.response;

import com.sohu.cyan.android.sdk.entity.ReplyRcvComment;

import java.util.List;

public class UserReplyResp extends CyanBaseResp {
    public List<ReplyRcvComment> replies;
}
