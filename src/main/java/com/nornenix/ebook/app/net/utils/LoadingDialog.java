/*
 * Centered progress dialog built from a fixed style and layout, which cannot be closed by touching
 * outside it. keepOpen and currentDialog are static, so each create() call overwrites both for
 * every instance. keepOpen decides whether back closes the dialog, and volume keys are always
 * consumed.
 */
package com.nornenix.ebook.app.net.utils;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.nornenix.ebook.app.R;

public class LoadingDialog extends AppCompatDialog {
    private static boolean keepOpen = false;
    private static LoadingDialog currentDialog = null;
    private TextView messageView;

    public LoadingDialog(Context context, int style) {
        super(context, style);
    }

    public static LoadingDialog create(Context context, boolean keepOpen) {
        currentDialog = new LoadingDialog(context, R.style.popProgressDialog);
        currentDialog.setContentView(R.layout.view_dlg_progress);
        currentDialog.setCanceledOnTouchOutside(false);
        LoadingDialog.keepOpen = keepOpen;
        currentDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        return currentDialog;
    }

    /**
     * The text view is looked up in currentDialog, the most recently created dialog, and cached.
     * That dialog is what gets returned.
     */
    public LoadingDialog setMessage(String message) {
        if (messageView == null) {
            messageView = currentDialog.findViewById(R.id.id_tv_loadingmsg);
        }
        messageView.setText(message);
        return currentDialog;
    }

    @Override
    public void onBackPressed() {
        if (!keepOpen) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return false;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_BACK){
            if (!keepOpen) {
                dismiss();
            }
        }

        return false;
    }
}
