package com.nornenix.ebook.app.widget;

import android.app.Dialog;
import android.content.Context;

/* SHELL: a placeholder so that its callers compile; written for real by issue 10. */
public class LoginDialog extends Dialog {

    public LoginDialog(Context context, Context activityContext) {
        super(context);
    }
}
