/*
 * Drives the comment screens in Robolectric against the test server. It registers a user, opens
 * comments from the reader's menu, sees a signed-out post bring up the login dialog, then posts,
 * likes and replies, checking each step through the book detail's preview and its "more" list. It
 * ends by posting on a book list. Each helper builds a screen and waits with idleUntil until its
 * list holds an exact count with row 0 bound, so the assertions can read view holders directly.
 * The steps share server state in order: the like and the reply act on the comment posted earlier.
 */
package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.widget.LoginDialog;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A book's comments, from the reader's comments item and the book detail's preview and "more":
 * posting signed out asks to sign in; post, see it listed, like it, reply to it. A book list's
 * comments, from its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    /** The screen that a tap on the view with this id starts, built as Android would. */
    private static Intent tap(Activity from, int id) {
        // The click is not followed: the shadow only records the next intent, and open builds the
        // activity from it. The result is null if the tap started nothing.
        from.findViewById(id).performClick();
        return shadowOf(from).getNextStartedActivity();
    }

    /** The comment list that the intent opens, once it shows that many comments. */
    private static CommentActivity open(Intent intent, final int count) throws Exception {
        final CommentActivity a = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // Pull-to-refresh must also have stopped, so a refresh still in flight cannot replace the
        // rows after the count matches.
        idleUntil(() -> !((EasyRecyclerView) a.findViewById(R.id.easy_recyclerview)).getPtrClassicFrameLayout().isRefreshing() && shows(rows(a), count));
        return a;
    }

    /** The book's detail, once its comment preview shows that many comments. */
    private static BookDetailActivity detail(final int count) throws Exception {
        final BookDetailActivity d = Robolectric.buildActivity(BookDetailActivity.class, new Intent().putExtra("book", book())).setup().get();
        final ViewGroup preview = d.findViewById(R.id.book_detail_comment_layout);
        // Until the preview is filled, its first child may be some other view, so the instanceof
        // check guards the cast.
        idleUntil(() -> preview.getChildAt(0) instanceof RecyclerView && shows((RecyclerView) preview.getChildAt(0), count));
        return d;
    }

    /** Book list 501's detail, once its comment preview is laid out (it shows one comment at most). */
    private static BookListDetailActivity listDetail(final int count) throws Exception {
        BookElement list = new BookElement();
        list.setListId("501");
        list.setTitle("热血玄幻必读");
        final BookListDetailActivity d = Robolectric.buildActivity(BookListDetailActivity.class, new Intent().putExtra("bookElement", list)).setup().get();
        // The comment list may not exist yet right after setup, hence the null check before the
        // cast.
        idleUntil(() -> d.findViewById(R.id.element_detail_comment_recyclerview) != null
                && shows((RecyclerView) d.findViewById(R.id.element_detail_comment_recyclerview), count));
        return d;
    }

    private static boolean shows(RecyclerView rows, int count) {
        // The count must match exactly. When it is non-zero, row 0 also needs a view holder so
        // that text() can read it. With zero, an empty adapter is enough.
        return rows.getAdapter() != null && adapter(rows).getCount() == count && (count == 0 || rows.findViewHolderForAdapterPosition(0) != null);
    }

    private static Book book() {
        Book book = new Book();
        book.setId("1001");
        book.setName("星河剑尊");
        return book;
    }

    private static RecyclerArrayAdapter adapter(RecyclerView rows) {
        return (RecyclerArrayAdapter) rows.getAdapter();
    }

    private static RecyclerView rows(Activity a) {
        return ((EasyRecyclerView) a.findViewById(R.id.easy_recyclerview)).getRecyclerView();
    }

    private static String text(RecyclerView rows, int row, int id) {
        // This works only on rows that have a bound view holder, which the callers make sure of by
        // waiting on shows first.
        return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /** Types and sends, a while after the last tap (the button drops taps 500 ms apart or closer). */
    private static void post(Activity a, String text) throws InterruptedException {
        // 600 ms clears the 500 ms window with 100 ms to spare.
        Thread.sleep(600);
        ((EditText) a.findViewById(R.id.search_input_et)).setText(text);
        a.findViewById(R.id.submit_comment).performClick();
    }

    private static void posted(Activity a, String text) throws Exception {
        post(a, text);
        // Only the success toast "发表成功" ends the wait, so a post that fails never passes this
        // line.
        idleUntil(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void postLikeAndReply() throws Exception {
        TestServer.pointAppAt();
        // Registration creates critic01 on the test server, so that the login dialog later can
        // sign in with the same password.
        Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.register_account_et)).setText("critic01");
        ((EditText) reg.findViewById(R.id.register_password_et)).setText("secret1");
        ((EditText) reg.findViewById(R.id.register_password_affirm_et)).setText("secret1");
        reg.findViewById(R.id.register_register_bt).performClick();
        idleUntil(reg::isFinishing);

        Activity reader = Robolectric.buildActivity(BookReadActivity.class, new Intent().putExtra("book", book())).setup().get();
        Intent comments = tap(reader, R.id.read_menu_comment_bt);
        // The reader hands the book id to the comment screen under "id".
        assertEquals("1001", comments.getStringExtra("id"));
        CommentActivity a = open(comments, 0);
        // Comments are not signed in yet, so this post is expected to bring up the login dialog
        // instead of sending.
        post(a, "好书");
        final Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog && login.isShowing());
        ((EditText) login.findViewById(R.id.login_account_et)).setText("critic01");
        ((EditText) login.findViewById(R.id.login_password_et)).setText("secret1");
        login.findViewById(R.id.login_login_bt).performClick();
        // Sign-in counts as done only once the dialog has closed and the comment SDK holds an
        // access token.
        idleUntil(() -> !login.isShowing() && SampleApplicationLike.getAppClient().getCyanSdk().getAccessToken() != null);

        posted(a, "好书");
        // A fresh detail waits for one preview comment, its "more" tap is followed, and the full
        // list opens showing that one comment.
        final RecyclerView b = rows(open(tap(detail(1), R.id.book_detail_comment_more_layout), 1));
        assertEquals("好书", text(b, 0, R.id.item_comment_content_txt));
        assertEquals("critic01", text(b, 0, R.id.item_comment_username_txt));

        b.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_comment_praise_layout).performClick();
        // The like is confirmed when the row's count reads "1".
        idleUntil(() -> "1".equals(text(b, 0, R.id.item_comment_praise_count_txt)));

        // Tapping the row starts a reply, which is sent from the same list activity that holds the
        // rows.
        b.findViewHolderForAdapterPosition(0).itemView.performClick();
        posted((Activity) b.getContext(), "同感");
        RecyclerView preview = (RecyclerView) ((ViewGroup) detail(2).findViewById(R.id.book_detail_comment_layout)).getChildAt(0);
        // The reply is the newest comment, so it comes first, quoting the original as "reply//
        // @user：original". The liked original moves to row 1 with its count of 1.
        assertEquals("同感// @critic01：好书", text(preview, 0, R.id.item_comment_content_txt));
        assertEquals("1", text(preview, 1, R.id.item_comment_praise_count_txt));

        // a book list has comments of its own
        comments = tap(listDetail(0), R.id.act_booklist_comment_bt);
        // A book list's comment id is its list id prefixed with "**", which keeps it apart from
        // book ids such as "1001".
        assertEquals("**501", comments.getStringExtra("id"));
        posted(open(comments, 0), "好书单");
        // The list detail is built again so that its preview loads the new comment.
        assertEquals("好书单", text((RecyclerView) listDetail(1).findViewById(R.id.element_detail_comment_recyclerview), 0, R.id.item_comment_content_txt));
    }
}
