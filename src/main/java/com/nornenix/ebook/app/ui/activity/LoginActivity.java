/*
 * Lets the user log in, reach registration or log out, depending on UserManager's login state. A
 * button press only sends the request. The outcome comes back as a "login_action" event, which
 * shows any message, then either finishes the screen with RESULT_OK or redraws the form. The login
 * and message helpers are public and static, so other screens can reuse the same checks.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ToastUtils;

/**
 * The account screen: logs in through UserManager (a new account comes back from
 * RegisterActivity with its name filled in), or shows the logged-in user with a logout button.
 * A successful login finishes it with RESULT_OK.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Request code for RegisterActivity; its result fills the account field.
     */
    private static final int REQUEST_REGISTER = 1;
    private EditText accountEt;
    private EditText passwordEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initTopBarOnlyTitle(R.id.login_actionbar, R.string.login_title_txt);
        accountEt = findViewById(R.id.login_account_et);
        passwordEt = findViewById(R.id.login_password_et);
        for (int id : new int[]{R.id.login_login_bt, R.id.login_register_bt, R.id.login_logout_bt}) {
            findViewById(id).setOnClickListener(clickListener);
        }
        // Draws the right state before any event, so a user already logged in sees the logout
        // button at once.
        showState();
    }

    /** The form when logged out; the user and the logout button when logged in. */
    private void showState() {
        boolean in = UserManager.getInstance().isLoggedIn();
        findViewById(R.id.login_form_layout).setVisibility(in ? View.GONE : View.VISIBLE);
        findViewById(R.id.login_logout_bt).setVisibility(in ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.login_user_txt)).setText(in ? getString(R.string.login_user_txt, UserManager.getInstance().getUserName()) : "");
    }

    /** Sends the login when both fields are filled; false (and a toast) otherwise. */
    public static boolean login(android.content.Context context, EditText account, EditText password) {
        // Both fields are trimmed, so input made only of spaces counts as empty.
        String name = account.getText().toString().trim();
        String pwd = password.getText().toString().trim();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
            ToastUtils.show(context, R.string.register_account_pwd_isnull_txt);
            return false;
        }
        // Only starts the login; a true return means the request went out, not that the login
        // succeeded.
        UserManager.getInstance().loginWithCredentials(name, pwd);
        return true;
    }

    /** Shows the message of a login_action event when it asks for a toast. */
    public static void showLoginMessage(android.content.Context context, ParamHolder event) {
        Object[] values = event.getValues();
        // values[0] must be Boolean.TRUE before values[1] is read as a String. The toast appears
        // only when that text is non-empty.
        if (values != null && Boolean.TRUE.equals(values[0]) && !TextUtils.isEmpty((String) values[1])) {
            ToastUtils.show(context, (String) values[1]);
        }
    }

    private final DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.login_login_bt:
                    login(LoginActivity.this, accountEt, passwordEt);
                    break;
                case R.id.login_register_bt:
                    startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_REGISTER);
                    break;
                case R.id.login_logout_bt:
                    // This does not redraw the screen directly. showState runs only when a
                    // "login_action" event arrives with the user logged out.
                    UserManager.getInstance().logout(LoginActivity.this);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK && data != null) {
            // The new account name comes back in the "username" extra, and focus moves to the
            // password field so the user can log in next.
            accountEt.setText(data.getStringExtra("username"));
            passwordEt.requestFocus();
        }
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
        // Every other event is ignored by this screen.
        if (!"login_action".equals(paramHolder.getName())) {
            return;
        }
        showLoginMessage(this, paramHolder);
        // A logged-in state after the event closes the screen with RESULT_OK. Any other outcome,
        // such as a failed login or a logout, redraws the form.
        if (UserManager.getInstance().isLoggedIn()) {
            setResult(RESULT_OK);
            finish();
        } else {
            showState();
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }
}
