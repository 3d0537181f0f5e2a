package com.nornenix.ebook.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.nornenix.ebook.app.R;

/**
 * The app's question dialog: a title, a message, a confirm button and, once a cancel listener or
 * negative button is set (even null), a cancel button. Either button closes the dialog and then
 * calls its listener, if any.
 */
public class DialogTips extends AlertDialog {

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }

    public DialogTips(Context context) {
        super(context);
    }

    public void setPositiveButton(String text, final ConfirmListener listener) {
        setButton(BUTTON_POSITIVE, text, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    public void setNegativeButton(String text, final CancelListener listener) {
        setButton(BUTTON_NEGATIVE, text, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setConfirmListener(ConfirmListener listener) {
        setPositiveButton(getContext().getString(R.string.dialogtips_confirm_txt), listener);
    }

    public void setCancelListener(CancelListener listener) {
        setNegativeButton(getContext().getString(R.string.dialogtips_cancel_txt), listener);
    }
}
