package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.widget.LoginDialog;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J29: a book's comments: posting signed out asks to sign in; post, see it listed, like it, reply to it. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    /** The comment list of a book, as the reader opens it, once it shows that many comments. */
    private static CommentActivity open(final int count) throws Exception {
        Intent intent = new Intent().putExtra("id", "1001").putExtra("title", "书名");
        final CommentActivity a = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        idleUntil(() -> !((EasyRecyclerView) a.findViewById(R.id.easy_recyclerview)).getPtrClassicFrameLayout().isRefreshing()
                && ((RecyclerArrayAdapter) rows(a).getAdapter()).getCount() == count && (count == 0 || rows(a).findViewHolderForAdapterPosition(0) != null));
        return a;
    }

    private static RecyclerView rows(Activity a) {
        return ((EasyRecyclerView) a.findViewById(R.id.easy_recyclerview)).getRecyclerView();
    }

    private static String text(Activity a, int row, int id) {
        return ((TextView) rows(a).findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /** Types and sends, a while after the last tap (the button drops taps 500 ms apart or closer). */
    private static void post(Activity a, String text) throws InterruptedException {
        Thread.sleep(600);
        ((EditText) a.findViewById(R.id.search_input_et)).setText(text);
        a.findViewById(R.id.submit_comment).performClick();
    }

    private static void posted(Activity a, String text) throws Exception {
        post(a, text);
        idleUntil(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void postLikeAndReply() throws Exception {
        TestServer.pointAppAt();
        Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.register_account_et)).setText("critic01");
        ((EditText) reg.findViewById(R.id.register_password_et)).setText("secret1");
        ((EditText) reg.findViewById(R.id.register_password_affirm_et)).setText("secret1");
        reg.findViewById(R.id.register_register_bt).performClick();
        idleUntil(reg::isFinishing);

        CommentActivity a = open(0);
        post(a, "好书");
        final Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog && login.isShowing());
        ((EditText) login.findViewById(R.id.login_account_et)).setText("critic01");
        ((EditText) login.findViewById(R.id.login_password_et)).setText("secret1");
        login.findViewById(R.id.login_login_bt).performClick();
        idleUntil(() -> !login.isShowing() && SampleApplicationLike.getAppClient().getCyanSdk().getAccessToken() != null);

        posted(a, "好书");
        final CommentActivity b = open(1);
        assertEquals("好书", text(b, 0, R.id.item_comment_content_txt));
        assertEquals("critic01", text(b, 0, R.id.item_comment_username_txt));

        rows(b).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_comment_praise_layout).performClick();
        idleUntil(() -> "1".equals(text(b, 0, R.id.item_comment_praise_count_txt)));

        rows(b).findViewHolderForAdapterPosition(0).itemView.performClick();
        posted(b, "同感");
        final CommentActivity c = open(2);
        assertEquals("同感// @critic01：好书", text(c, 0, R.id.item_comment_content_txt));
    }
}
