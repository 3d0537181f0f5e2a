/*
 * Runs the account screens end to end. RegisterActivity and LoginActivity are built with
 * Robolectric, their fields are filled and their buttons clicked. Outcomes are read from the
 * activity result, toasts, UserManager, the stored User row and the comment SDK's token.
 * registerLoginLogout depends on its order: the duplicate and wrong-password cases need the
 * account registered first, and logout needs the login.
 */
package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.sohu.cyan.android.sdk.api.CyanSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register, log in (a wrong password refused; the comment service signed in too), log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void point() {
        TestServer.pointAppAt();
    }

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Builds a fresh register screen for each attempt, so no input from an earlier screen affects
     * the result. The screen is returned so the caller can wait on it finishing.
     */
    private static Activity register(String name, String pwd, String again) {
        Activity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(a, R.id.register_account_et, name);
        fill(a, R.id.register_password_et, pwd);
        fill(a, R.id.register_password_affirm_et, again);
        a.findViewById(R.id.register_register_bt).performClick();
        return a;
    }

    private static Activity login(String name, String pwd) {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(a, R.id.login_account_et, name);
        fill(a, R.id.login_password_et, pwd);
        a.findViewById(R.id.login_login_bt).performClick();
        return a;
    }

    /**
     * Only the latest toast counts. Each awaited text therefore differs from the toast shown just
     * before it.
     */
    private static void awaitToast(final String text) throws Exception {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerLoginLogout() throws Exception {
        final Activity reg = register("reader01", "secret1", "secret1");
        // The screen finishing marks success. Its result carries the name back in the username
        // extra.
        idleUntil(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertEquals("reader01", shadowOf(reg).getResultIntent().getStringExtra("username"));
        // The same name with another password is refused by the server, which shows only as a
        // toast.
        register("reader01", "secret2", "secret2");
        awaitToast("用户名已存在");

        Activity refused = login("reader01", "secret9");
        awaitToast("用户名或密码错误");
        assertFalse(UserManager.getInstance().isLoggedIn());
        // A refused login leaves the screen open and UserManager logged out.
        assertFalse(refused.isFinishing());

        final Activity in = login("reader01", "secret1");
        idleUntil(in::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(in).getResultCode());
        assertEquals("reader01", UserManager.getInstance().getUserName());
        // the stored user keeps no password
        assertNull(DataSupport.findFirst(User.class).getPwd());
        // The comment SDK gets its access token some time after the login, so the test waits for
        // it instead of reading it at once.
        final CyanSdk comments = SampleApplicationLike.getAppClient().getCyanSdk();
        idleUntil(() -> comments.getAccessToken() != null);

        // A LoginActivity opened while logged in offers the logout button. After logout, its login
        // form is shown again.
        Activity account = Robolectric.buildActivity(LoginActivity.class).setup().get();
        account.findViewById(R.id.login_logout_bt).performClick();
        idleUntil(() -> !UserManager.getInstance().isLoggedIn() && "已退出登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(account.findViewById(R.id.login_form_layout).isShown());
        // Logout also clears the comment SDK's token.
        assertNull(comments.getAccessToken());
    }

    @Test
    public void registerChecksInputFirst() throws Exception {
        // Each toast is read straight after its click with no wait, so these input checks run
        // before any request.
        register("", "secret1", "secret1");
        assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
        register("reader02", "secret1", "secret2");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // "short" has five characters, one under the six required. Its passwords match, so only
        // the length rule can fail.
        register("short", "secret1", "secret1");
        assertEquals("账号至少6位", ShadowToast.getTextOfLatestToast());
    }
}
