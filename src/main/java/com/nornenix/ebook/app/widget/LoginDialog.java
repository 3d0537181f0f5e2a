/*
 * Shows the login form in a dialog; the login button hands the account and password fields to
 * LoginActivity.login, and the result comes back as an EventBus event, not a return value. The
 * dialog subscribes only while started, and on a "login_action" event shows the message and closes
 * once the user manager reports a login.
 */
package com.nornenix.ebook.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.RegisterActivity;
import com.nornenix.ebook.app.utils.ParamHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The login form as a dialog, for screens that need a login on the spot (comments). It closes
 * when the login succeeds; register opens RegisterActivity from the activity context.
 */
public class LoginDialog extends Dialog implements View.OnClickListener {
    private final Context activityContext;

    public LoginDialog(Context context, Context activityContext) {
        super(context);
        // Register is started from this context, not the dialog's own.
        this.activityContext = activityContext;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_login_form);
        findViewById(R.id.login_login_bt).setOnClickListener(this);
        findViewById(R.id.login_register_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_register_bt) {
            activityContext.startActivity(new Intent(activityContext, RegisterActivity.class));
        } else {
            LoginActivity.login(getContext(), (EditText) findViewById(R.id.login_account_et), (EditText) findViewById(R.id.login_password_et));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so events arrive only while shown;
        // EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ParamHolder event) {
        // Other event names are ignored; a failed login shows its message but leaves the dialog
        // open for another try.
        if ("login_action".equals(event.getName())) {
            LoginActivity.showLoginMessage(getContext(), event);
            if (UserManager.getInstance().isLoggedIn()) {
                dismiss();
            }
        }
    }
}
