/*
 * Exercises the comment SDK's own activities in Robolectric. It signs a user in through
 * setAccountInfo, opens a topic's list with viewComment, and posts through the post screen by
 * relaying that screen's result back to the list by hand, liking the new top row after each of two
 * posts. Reopening the list checks that the latest post and its like were kept. viewReplies then
 * opens "my comments", whose three-item tab holds the posts. The host field starts the SDK
 * screens, and list holds the current comment list, which each openList replaces.
 */
package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.ebook.app.TestServer;
import com.sohu.cyan.android.sdk.activity.CyanCommentActivity;
import com.sohu.cyan.android.sdk.activity.CyanPostCommentActivity;
import com.sohu.cyan.android.sdk.activity.RepliesActivity;
import com.sohu.cyan.android.sdk.api.CallBack;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.AccountInfo;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.ui.cmttoolbar.TextButton;
import com.sohu.cyan.android.sdk.ui.cmtview.ListItem;
import com.sohu.cyan.android.sdk.ui.cmtview.ReplyListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The comment SDK's own screens, from its entries: signed in as the app's user (SSO), a topic's
 * list posts through the post screen (an emoji shown as typed), likes the new row even after an
 * earlier row was liked, and "my comments" lists what was posted.
 */
@RunWith(RobolectricTestRunner.class)
public class CyanScreensTest {
    private Activity host;
    private CyanCommentActivity list;

    /**
     * This is a depth-first search in child order that includes the root itself. It returns the
     * first view of the type, or null if there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private ListView rows() {
        return find(list.getWindow().getDecorView(), ListView.class);
    }

    /** The text of the view with this id in the first comment row (after the headers), "" if none. */
    private String first(int id) {
        ListItem row = find(rows(), ListItem.class);
        // Returning "" while there are no rows yet lets idleUntil keep polling instead of failing.
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Posts through the post screen and hands its result back to the list, as Android would. */
    private void post(String text) throws Exception {
        find(list.getWindow().getDecorView(), TextButton.class).performClick();
        // The list starts the post screen for a result. The shadow records that intent rather than
        // running it.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        final CyanPostCommentActivity post = Robolectric.buildActivity(CyanPostCommentActivity.class, started.intent).setup().get();
        ((EditText) post.findViewById(CyanPostCommentActivity.editTextId)).setText(text);
        // The send button is reached through a static field of the post screen class, not looked
        // up in post's own views.
        CyanPostCommentActivity.sendButton.performClick();
        idleUntil(post::isFinishing);
        // Activities built separately do not pass results to each other, so the post screen's
        // result code and intent are handed to the list through receiveResult.
        shadowOf(list).receiveResult(started.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        // The wait ends when the first row shows the new text, which means the new post is at the
        // top.
        idleUntil(() -> text.equals(first(CyanCommentActivity.contentViewId)));
    }

    private void like() throws Exception {
        find(rows(), ListItem.class).findViewById(CyanCommentActivity.dingButtonViewId).performClick();
        // Each like lands on a row that has no likes yet, so reaching "1" shows the like counted.
        // The second call checks this still works after an earlier row was liked.
        idleUntil(() -> "1".equals(first(CyanCommentActivity.supportCountViewId)));
    }

    /** The tab that lists the two comments posted (and its footer). */
    private static ListView sent(ViewPager tabs) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Three items means the two posts plus the footer, which singles out this tab. The
            // method returns null until that tab has loaded.
            if (((ListView) tabs.getChildAt(i)).getCount() == 3) return (ListView) tabs.getChildAt(i);
        }
        return null;
    }

    private void openList() throws Exception {
        // viewComment starts the list from host. The shadow records the intent, and the list is
        // built from it on the next line.
        CyanSdk.getInstance(host).viewComment("1001", "星河剑尊", host);
        list = Robolectric.buildActivity(CyanCommentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The adapter being set means the topic's comments have loaded.
        idleUntil(() -> rows().getAdapter() != null);
    }

    @Test
    public void postLikeAndMyComments() throws Exception {
        TestServer.pointAppAt();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        AccountInfo user = new AccountInfo();
        // isv_refer_id and the nickname are both "reader09", and the image and profile URLs are
        // both empty.
        user.isv_refer_id = user.nickname = "reader09";
        user.img_url = user.profile_url = "";
        final CyanSdk sdk = CyanSdk.getInstance(host);
        sdk.setAccountInfo(user, new CallBack() {
            public void success() { }
            // A failed sign-in rethrows the SDK's exception instead of passing silently.
            public void error(CyanException e) { throw e; }
        });
        idleUntil(() -> sdk.getAccessToken() != null);

        openList();
        post("好看\uD83D\uDE00");
        like();
        post("再看一遍");
        like();
        // The list is reopened and reloaded, so the first row and its count show what was stored
        // rather than what the earlier screen held.
        openList();
        assertEquals("再看一遍", first(CyanCommentActivity.contentViewId));
        assertEquals("1", first(CyanCommentActivity.supportCountViewId));

        sdk.viewReplies(host, 1);
        final RepliesActivity mine = Robolectric.buildActivity(RepliesActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        final ViewPager tabs = (ViewPager) mine.findViewById(RepliesActivity.PAGER_ID);
        idleUntil(() -> sent(tabs) != null);
        ListView sent = sent(tabs);
        // Row 1 holds the first post. Its surrogate pair must come back exactly as it was typed.
        assertEquals("好看\uD83D\uDE00", ((TextView) sent.getAdapter().getView(1, null, sent).findViewById(ReplyListItem.contentTextId)).getText().toString());
        assertFalse(sent.findViewById(9015).isShown());
    }
}
