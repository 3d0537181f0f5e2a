/*
 * Builds a comment-posting screen entirely in code: a top toolbar with back and send buttons, a
 * tall EditText, and an optional bottom bar holding an emoji panel, an image upload button and a
 * star rating, all inside a ResizeLayout. onCreate reads the topic, reply and user ids from the
 * launch intent, then builds the toolbar, the bottom bar and the edit box in that order. Sending
 * encodes the text, submits it through CyanSdk, then fetches the user's info and returns all
 * fields to the caller through setResult. A PARSE_ERROR_CODE from the SDK opens a login popup or
 * login activity instead of a toast, and an image picked from the gallery is uploaded and shown as
 * a thumbnail. The callbacks share attachUrl, hasAttachment, score and the keyboard heights, plus
 * the static sendButton, loginPopup and anonymous fields.
 */
package com.sohu.cyan.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sohu.cyan.android.sdk.api.Config;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.AttachementResp;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.UserInfoResp;
import com.sohu.cyan.android.sdk.ui.cmtpost.BorderLayout;
import com.sohu.cyan.android.sdk.ui.cmtpost.FaceRelativeLayout;
import com.sohu.cyan.android.sdk.ui.cmtpost.LoginMenu;
import com.sohu.cyan.android.sdk.ui.cmtpost.ResizeLayout;
import com.sohu.cyan.android.sdk.util.DensityUtils;
import com.sohu.cyan.android.sdk.util.EmojiCodec;
import com.sohu.cyan.android.sdk.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CyanPostCommentActivity extends Activity implements Handler.Callback {
    private InputMethodManager inputMethodManager;
    /**
     * Static, so it holds the button of the most recently created screen; it is disabled while a
     * submit is in flight and the success, failure and catch paths below each turn it back on.
     */
    public static ImageButton sendButton = null;
    /**
     * Set by showLoginMenu and dismissed in onActivityResult when the login activity returns with
     * OAUTH_RESULT_CODE.
     */
    public static PopupWindow loginPopup = null;
    /**
     * Ids given to views created in code so RelativeLayout rules (BELOW, ABOVE, RIGHT_OF,
     * ALIGN_RIGHT) and findViewById can refer to them; they must stay distinct from one another.
     */
    public static int editTextId = 1239;
    private static int uploadButtonId = 1234;
    private static int uploadPreviewId = 1235;
    private static int faceButtonId = 1236;
    private static int toolbarId = 1237;
    private static int bottomLayoutId = 1238;
    /**
     * Read when the result bundle is built; after an anonymous post it is put back to false.
     */
    public static boolean anonymous = false;
    /**
     * Filled from intent extras in onCreate, 0 when an extra is absent.
     */
    private long topicId = 0;
    /**
     * A value above 0 puts the edit box in reply mode, with a hint naming replyNick.
     */
    private long replyId = 0;
    private String replyNick = null;
    private long userId = 0;
    private EditText commentEdit = null;
    private ImageButton faceButton = null;
    /**
     * URL returned by the attachment upload; null means no attachment and is what submitComment
     * and the result bundle receive then.
     */
    private String attachUrl = null;
    private FaceRelativeLayout faceLayout = null;
    private RelativeLayout toolbar = null;
    private RelativeLayout actionBar = null;
    private LinearLayout bottomLayout = null;
    private RelativeLayout uploadLayout = null;
    /**
     * Chooses what the upload button does: false opens the image picker, true clears the current
     * attachment.
     */
    private boolean hasAttachment = false;
    private ResizeLayout resizeLayout = null;
    /**
     * Stays 0 until the resize listener sees the layout shrink; adjustEditHeight does nothing
     * while it is 0.
     */
    private int keyboardHeight = 0;
    /**
     * Measured once, after the first layout pass, by the Runnable posted in onCreate.
     */
    private int originalHeight = 0;
    /**
     * Whole stars from the rating bar, 0 when the user never rates.
     */
    private int score = 0;
    private ResizeLayout.OnResizeListener resizeListener = new KeyboardResizeListener();

    /**
     * Returning false tells a Handler that the message was not handled, so its own handleMessage
     * runs.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    // Shrinks the edit box by the keyboard height once the layout gets smaller
    class KeyboardResizeListener implements ResizeLayout.OnResizeListener {
        KeyboardResizeListener() {
        }

        @Override
        public void onResize(int w, int h, int oldw, int oldh) {
            // A zero old size marks the first layout pass and is skipped; only a shrink counts as
            // the keyboard, e.g. oldh 1800 and h 1100 give keyboardHeight 700.
            if (oldw != 0 && oldh != 0 && h < oldh) {
                CyanPostCommentActivity.this.keyboardHeight = oldh - h;
                // The edit box is only resized when the emoji panel is enabled.
                if (CyanSdk.config.comment.useFace) {
                    CyanPostCommentActivity.this.adjustEditHeight();
                }
            }
        }
    }

    /**
     * Looks up the "_data" column of the first row the content resolver returns for the URI;
     * yields null when the cursor is null or empty, and getColumnIndexOrThrow throws if that
     * column is missing.
     */
    private String getPathFromUri(Uri uri) {
        String imgPath = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                imgPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } finally {
            // Closed in finally so the cursor is released even when the column lookup throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return imgPath;
    }

    /**
     * Sets the edit box to its first measured height minus the keyboard height, e.g. 1500 - 700 =
     * 800 px, after resetting the emoji panel to its 241 dp height.
     */
    private void adjustEditHeight() {
        if (this.keyboardHeight != 0) {
            setFaceLayoutHeight();
            ViewGroup.LayoutParams param = this.commentEdit.getLayoutParams();
            param.height = this.originalHeight - this.keyboardHeight;
            this.commentEdit.setLayoutParams(param);
        }
    }

    private void setFaceLayoutHeight() {
        ViewGroup.LayoutParams layoutParams = this.faceLayout.getLayoutParams();
        // Same 241 dp height the panel is given in initBottomLayout.
        layoutParams.height = DensityUtils.dpToPx(this, 241.0f);
        this.faceLayout.setLayoutParams(layoutParams);
    }

    /**
     * Builds the 48 dp top bar with a 38 dp back button on the left and a 53 dp wide send button
     * on the right; the toolbar is not added to the screen here, onCreate does that.
     */
    private void initToolbar() {
        this.toolbar = new BorderLayout(this, 3);
        this.toolbar.setId(toolbarId);
        this.toolbar.setPadding(DensityUtils.dpToPx(this, 15.0f), DensityUtils.dpToPx(this, 5.0f), DensityUtils.dpToPx(this, 15.0f), DensityUtils.dpToPx(this, 5.0f));
        this.toolbar.setBackgroundColor(CyanSdk.config.ui.toolbar_bg);
        ImageButton leftBtn = new ImageButton(this);
        sendButton = new ImageButton(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(this, 38.0f), DensityUtils.dpToPx(this, 38.0f));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftBtn.setLayoutParams(layoutParams);
        leftBtn.setAdjustViewBounds(true);
        leftBtn.setPadding(DensityUtils.dpToPx(this, 7.0f), DensityUtils.dpToPx(this, 7.0f), DensityUtils.dpToPx(this, 7.0f), DensityUtils.dpToPx(this, 7.0f));
        leftBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(this, 53.0f), DensityUtils.dpToPx(this, 38.0f));
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sendButton.setLayoutParams(layoutParams2);
        sendButton.setAdjustViewBounds(true);
        sendButton.setPadding(DensityUtils.dpToPx(this, 7.0f), DensityUtils.dpToPx(this, 7.0f), DensityUtils.dpToPx(this, 7.0f), DensityUtils.dpToPx(this, 7.0f));
        sendButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        leftBtn.setImageBitmap(CyanSdk.ico07);
        leftBtn.setBackgroundResource(0);
        sendButton.setImageBitmap(CyanSdk.ico09);
        sendButton.setBackgroundResource(0);
        // Back button hides the soft keyboard, if it is up, before closing the screen without a
        // result.
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (CyanPostCommentActivity.this.inputMethodManager.isActive()) {
                    CyanPostCommentActivity.this.inputMethodManager.hideSoftInputFromWindow(CyanPostCommentActivity.this.commentEdit.getWindowToken(), 0);
                }
                CyanPostCommentActivity.this.finish();
            }
        });
        // Send flow: validate, encode, disable the button, submit, then on success request user
        // info and return everything to the caller.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String commentText = CyanPostCommentActivity.this.commentEdit.getText().toString();
                final Bundle bundle = new Bundle();
                // Text made only of whitespace is rejected with a toast before the button is
                // disabled.
                if (commentText.trim().length() == 0) {
                    Toast.makeText(CyanPostCommentActivity.this, "请输入评论内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                String content = commentText;
                // Emoji encoding runs only when the config asks for it; the encoded text is also
                // what is returned as "content".
                if (CyanSdk.config.comment.emoji) {
                    content = EmojiCodec.encodeEmojis(commentText);
                }
                // Blocks repeated taps while the submit request is pending.
                CyanPostCommentActivity.sendButton.setClickable(false);
                final String finalContent = content;
                CyanRequestListener<SubmitResp> submitCallback = new CyanRequestListener<SubmitResp>() {
                    @Override
                    public void onRequestSucceeded(SubmitResp data) {
                        try {
                            // A second request, made only after the comment is accepted, fetches
                            // the avatar URL and nickname for the result.
                            CyanRequestListener<UserInfoResp> userInfoCallback = new CyanRequestListener<UserInfoResp>() {
                                @Override
                                public void onRequestSucceeded(UserInfoResp data2) {
                                    bundle.putString("img_url", data2.img_url);
                                    bundle.putString("nickname", data2.nickname);
                                    // data here is the outer SubmitResp, so comment_id is the id
                                    // the submit call returned.
                                    bundle.putLong("comment_id", data.id);
                                    bundle.putString("content", finalContent);
                                    bundle.putString("attachUrl", CyanPostCommentActivity.this.attachUrl);
                                    bundle.putInt("score", CyanPostCommentActivity.this.score);
                                    bundle.putBoolean("anonymous", CyanPostCommentActivity.anonymous);
                                    bundle.putLong("user_id", CyanPostCommentActivity.this.userId);
                                    if (CyanPostCommentActivity.anonymous) {
                                        // After an anonymous post, the SDK access token is reset
                                        // to null and the next post is signed in again.
                                        CyanSdk.getInstance(CyanPostCommentActivity.this).setAccessToken(null);
                                        CyanPostCommentActivity.anonymous = false;
                                    }
                                    // The caller gets its own launch intent back
                                    // with the comment fields added.
                                    CyanPostCommentActivity.this.setResult(Activity.RESULT_OK, CyanPostCommentActivity.this.getIntent().putExtras(bundle));
                                    CyanPostCommentActivity.this.finish();
                                    CyanPostCommentActivity.sendButton.setClickable(true);
                                }

                                @Override
                                public void onRequestFailed(CyanException error) {
                                    // A parse error from the user-info call is handled by asking
                                    // the user to log in; any other error is shown as a toast.
                                    if (error.errorCode == CyanException.PARSE_ERROR_CODE) {
                                        CyanPostCommentActivity.this.showLoginMenu();
                                    } else {
                                        Toast.makeText(CyanPostCommentActivity.this, error.errorMessage, Toast.LENGTH_SHORT).show();
                                    }
                                    CyanPostCommentActivity.sendButton.setClickable(true);
                                }
                            };
                            // getUserInfo can throw CyanException right away, before any callback,
                            // which the catch below handles.
                            CyanSdk.getInstance(CyanPostCommentActivity.this).getUserInfo(userInfoCallback);
                        } catch (CyanException e) {
                            // Only the parse error leads to the login menu here; other codes just
                            // re-enable the button with no toast.
                            if (e.errorCode == CyanException.PARSE_ERROR_CODE) {
                                CyanPostCommentActivity.this.showLoginMenu();
                            }
                            CyanPostCommentActivity.sendButton.setClickable(true);
                        }
                    }

                    @Override
                    public void onRequestFailed(CyanException error) {
                        if (error.errorCode == CyanException.PARSE_ERROR_CODE) {
                            CyanPostCommentActivity.this.showLoginMenu();
                        } else {
                            Toast.makeText(CyanPostCommentActivity.this, error.errorMessage, Toast.LENGTH_SHORT).show();
                        }
                        CyanPostCommentActivity.sendButton.setClickable(true);
                    }
                };
                try {
                    // replyId is 0 for a new comment; the literal 42 and "metadata" are passed
                    // unchanged, and a CyanException thrown before the request starts is handled
                    // by the catch.
                    CyanSdk.getInstance(CyanPostCommentActivity.this).submitComment(CyanPostCommentActivity.this.topicId, content, CyanPostCommentActivity.this.replyId, CyanPostCommentActivity.this.attachUrl, 42, CyanPostCommentActivity.this.score, "metadata", submitCallback);
                } catch (CyanException e) {
                    if (e.errorCode == CyanException.PARSE_ERROR_CODE) {
                        CyanPostCommentActivity.this.showLoginMenu();
                    } else {
                        Toast.makeText(CyanPostCommentActivity.this, e.errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    CyanPostCommentActivity.sendButton.setClickable(true);
                }
            }
        });
        // Both buttons are placed by their ALIGN_PARENT rules, so add order does not affect their
        // position.
        this.toolbar.addView(leftBtn);
        this.toolbar.addView(sendButton);
        // Full width and pinned to the top; the edit box is placed BELOW toolbarId.
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(this, 48.0f));
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.toolbar.setLayoutParams(layoutParams3);
    }

    /**
     * When QQ, SINA and SOHU logins are all off, SSO login is on and no anonymous token is set,
     * the configured login activity is started with OAUTH_RESULT_CODE; in every other case a
     * full-screen LoginMenu popup is shown.
     */
    private void showLoginMenu() {
        Config c = CyanSdk.config;
        if (!c.login.QQ && !c.login.SINA && !c.login.SOHU && c.login.SSOLogin && StringUtils.isBlank(c.comment.anonymous_token)) {
            startActivityForResult(new Intent(this, c.login.loginActivityClass), CyanSdk.OAUTH_RESULT_CODE);
            return;
        }
        LoginMenu loginMenu = new LoginMenu(this);
        // The final true makes the popup focusable, so it takes key and touch input away from the
        // screen behind it.
        loginPopup = new PopupWindow(loginMenu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Anchored on resizeLayout, so the screen's content view must already be set before this
        // is called.
        loginPopup.showAtLocation(this.resizeLayout, Gravity.CENTER, 0, 0);
        // The settings after showAtLocation take effect through the update() call at the end.
        loginPopup.setBackgroundDrawable(new PaintDrawable());
        loginPopup.setFocusable(true);
        loginPopup.setOutsideTouchable(false);
        loginMenu.setFocusable(true);
        loginMenu.setFocusableInTouchMode(true);
        // The popup does not bring up the soft keyboard.
        loginPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        loginPopup.update();
    }

    /**
     * The edit box fills the space between the toolbar (BELOW) and the bottom bar (ABOVE); its
     * height is later overwritten by adjustEditHeight when the keyboard opens.
     */
    private void initCommentEdit() {
        this.commentEdit = new EditText(this);
        this.commentEdit.setId(editTextId);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, toolbarId);
        layoutParams.addRule(RelativeLayout.ABOVE, bottomLayoutId);
        this.commentEdit.setLayoutParams(layoutParams);
        // Text starts at the top of the tall box.
        this.commentEdit.setGravity(Gravity.TOP);
        if (this.replyId > 0) {
            // In reply mode the hint names the nickname being replied to.
            this.commentEdit.setHint("回复:@" + this.replyNick);
        } else {
            this.commentEdit.setHint("我来说两句...");
        }
        this.commentEdit.setBackgroundColor(CyanSdk.config.ui.edit_cmt_bg);
        // Each touch switches the window back to resize mode and forces the keyboard up; when the
        // keyboard does show, the emoji panel is hidden and the face button returns to its closed
        // icon.
        this.commentEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                CyanPostCommentActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                boolean isShow = CyanPostCommentActivity.this.inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                if (CyanSdk.config.comment.useFace) {
                    if (isShow) {
                        CyanPostCommentActivity.this.faceLayout.setVisibility(View.GONE);
                    }
                    CyanPostCommentActivity.this.faceButton.setImageBitmap(CyanSdk.ico32);
                    CyanPostCommentActivity.this.faceButton.setBackgroundResource(0);
                    // Returning false lets the EditText still handle the touch, so focus and
                    // cursor placement work as usual.
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Builds a vertical LinearLayout pinned to the bottom: the action bar first, then the emoji
     * panel, which starts GONE. The face button is always created but only added to the bar when
     * useFace is on.
     */
    private void initBottomLayout() {
        this.bottomLayout = new LinearLayout(this);
        this.bottomLayout.setId(bottomLayoutId);
        this.actionBar = new BorderLayout(this, 0);
        this.actionBar.setPadding(DensityUtils.dpToPx(this, 15.0f), DensityUtils.dpToPx(this, 5.0f), DensityUtils.dpToPx(this, 15.0f), DensityUtils.dpToPx(this, 5.0f));
        this.actionBar.setBackgroundColor(CyanSdk.config.ui.toolbar_bg);
        this.faceLayout = new FaceRelativeLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(this, 241.0f));
        this.faceLayout.setLayoutParams(layoutParams);
        this.faceLayout.setVisibility(View.GONE);
        this.faceButton = new ImageButton(this);
        this.faceButton.setId(faceButtonId);
        this.faceButton.setImageBitmap(CyanSdk.ico32);
        this.faceButton.setBackgroundResource(0);
        RelativeLayout.LayoutParams faceParam = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(this, 47.0f), DensityUtils.dpToPx(this, 38.0f));
        faceParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if (CyanSdk.config.comment.useFace) {
            this.actionBar.addView(this.faceButton, faceParam);
        }
        // Toggles between emoji panel and keyboard: an open panel is closed and the keyboard
        // forced up; a closed panel is opened, the window set to pan instead of resize, and the
        // keyboard hidden.
        this.faceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CyanPostCommentActivity.this.faceLayout.getVisibility() == View.VISIBLE) {
                    CyanPostCommentActivity.this.faceLayout.setVisibility(View.GONE);
                    CyanPostCommentActivity.this.faceButton.setImageBitmap(CyanSdk.ico32);
                    CyanPostCommentActivity.this.faceButton.setBackgroundResource(0);
                    CyanPostCommentActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    CyanPostCommentActivity.this.inputMethodManager.showSoftInput(CyanPostCommentActivity.this.commentEdit, InputMethodManager.SHOW_FORCED);
                    return;
                }
                // ico33 marks the open state and ico32 the closed one, here and in the touch and
                // back handlers.
                CyanPostCommentActivity.this.faceButton.setImageBitmap(CyanSdk.ico33);
                CyanPostCommentActivity.this.faceButton.setBackgroundResource(0);
                CyanPostCommentActivity.this.faceLayout.setVisibility(View.VISIBLE);
                CyanPostCommentActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                if (CyanPostCommentActivity.this.inputMethodManager.isActive()) {
                    CyanPostCommentActivity.this.inputMethodManager.hideSoftInputFromWindow(CyanPostCommentActivity.this.commentEdit.getWindowToken(), 0);
                }
            }
        });
        if (CyanSdk.config.comment.uploadFiles) {
            this.uploadLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Sits to the right of the face button, 10 dp away.
            layoutParams2.addRule(RelativeLayout.RIGHT_OF, faceButtonId);
            layoutParams2.setMargins(DensityUtils.dpToPx(this, 10.0f), 0, 0, 0);
            this.actionBar.addView(this.uploadLayout, layoutParams2);
            final ImageButton uploadButton = new ImageButton(this);
            uploadButton.setLayoutParams(new RelativeLayout.LayoutParams(DensityUtils.dpToPx(this, 47.0f), DensityUtils.dpToPx(this, 38.0f)));
            uploadButton.setId(uploadButtonId);
            uploadButton.setAdjustViewBounds(true);
            uploadButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            uploadButton.setPadding(DensityUtils.dpToPx(this, 7.0f), DensityUtils.dpToPx(this, 7.0f), DensityUtils.dpToPx(this, 7.0f), DensityUtils.dpToPx(this, 7.0f));
            this.uploadLayout.addView(uploadButton);
            // A 15 dp badge at the top right corner of the upload button; it stays INVISIBLE until
            // an upload succeeds.
            ImageView uploadPreview = new ImageView(this);
            uploadPreview.setId(uploadPreviewId);
            uploadPreview.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(this, 15.0f), DensityUtils.dpToPx(this, 15.0f));
            layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams3.addRule(RelativeLayout.ALIGN_RIGHT, uploadButtonId);
            layoutParams3.setMargins(0, DensityUtils.dpToPx(this, 4.0f), DensityUtils.dpToPx(this, 4.0f), 0);
            uploadPreview.setLayoutParams(layoutParams3);
            uploadPreview.setImageDrawable(CyanSdk.ico27);
            this.uploadLayout.addView(uploadPreview);
            uploadButton.setImageBitmap(CyanSdk.ico11);
            uploadButton.setBackgroundResource(0);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // With no attachment the image picker is started with request code 1, which
                    // onActivityResult matches; otherwise the tap removes the attachment.
                    if (!CyanPostCommentActivity.this.hasAttachment) {
                        Intent intent = null;
                        // Below KitKat a GET_CONTENT intent filtered to image types is used; from
                        // KitKat on, a PICK intent on the external MediaStore images.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            intent = new Intent("android.intent.action.GET_CONTENT");
                            intent.setType("image/*");
                        } else {
                            intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        }
                        CyanPostCommentActivity.this.startActivityForResult(intent, 1);
                        return;
                    }
                    // Found by id because the listener's own button variable is not used for the
                    // reset.
                    ImageView uploadButton2 = CyanPostCommentActivity.this.actionBar.findViewById(CyanPostCommentActivity.uploadButtonId);
                    ImageView uploadPreview2 = CyanPostCommentActivity.this.actionBar.findViewById(CyanPostCommentActivity.uploadPreviewId);
                    if (uploadPreview2.getVisibility() == View.VISIBLE) {
                        uploadPreview2.setVisibility(View.INVISIBLE);
                    }
                    uploadButton2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    uploadButton2.setImageBitmap(CyanSdk.ico11);
                    // Clearing attachUrl means the next submit sends no attachment.
                    CyanPostCommentActivity.this.attachUrl = null;
                    CyanPostCommentActivity.this.hasAttachment = false;
                }
            });
        }
        if (CyanSdk.config.comment.showScore) {
            RatingBar ratingBar = new RatingBar(this);
            // One bitmap per layer: background, secondary progress and progress, with the first
            // two the same image.
            Bitmap[] ratingBitmap = {CyanSdk.ico23, CyanSdk.ico23, CyanSdk.ico24};
            // Five star widths wide and one star high, matching setNumStars(5).
            RelativeLayout.LayoutParams ratingParams = new RelativeLayout.LayoutParams(ratingBitmap[0].getWidth() * 5, ratingBitmap[0].getHeight());
            ratingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ratingParams.addRule(RelativeLayout.CENTER_VERTICAL);
            ratingBar.setLayoutParams(ratingParams);
            Drawable[] progress = new Drawable[3];
            // Each layer is a rounded rect painted with the bitmap repeated across and clamped
            // vertically, so one row of stars tiles the width; layer 0 stays whole while the other
            // two are wrapped in ClipDrawables clipped from the left by progress level.
            for (int cntBitmap = 0; cntBitmap < ratingBitmap.length; cntBitmap++) {
                ShapeDrawable drawableBack = new ShapeDrawable(new RoundRectShape(new float[]{5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f}, null, null));
                BitmapShader bitmapShader = new BitmapShader(ratingBitmap[cntBitmap], Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
                drawableBack.getPaint().setShader(bitmapShader);
                ClipDrawable clipDrawable = new ClipDrawable(drawableBack, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                if (cntBitmap == 0) {
                    progress[cntBitmap] = drawableBack;
                } else {
                    progress[cntBitmap] = clipDrawable;
                }
            }
            LayerDrawable layerdrawable = new LayerDrawable(progress);
            // Gives layers 0, 1 and 2 the ids RatingBar looks up to find its background, secondary
            // progress and progress drawables.
            int[] cntProgress = {android.R.id.background, android.R.id.secondaryProgress, android.R.id.progress};
            for (int cntIcon = 0; cntIcon < cntProgress.length; cntIcon++) {
                layerdrawable.setId(cntIcon, cntProgress[cntIcon]);
            }
            ratingBar.setProgressDrawable(layerdrawable);
            ratingBar.setNumStars(5);
            // Whole steps only, so the int cast loses nothing, e.g. 3.0 becomes score 3.
            ratingBar.setStepSize(1.0f);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar arg0, float rating, boolean arg2) {
                    CyanPostCommentActivity.this.score = (int) rating;
                }
            });
            this.actionBar.addView(ratingBar);
        }
        this.bottomLayout.addView(this.actionBar);
        // The emoji panel is only placed in the bar when useFace is on.
        if (CyanSdk.config.comment.useFace) {
            this.bottomLayout.addView(this.faceLayout);
        }
        this.bottomLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.bottomLayout.setLayoutParams(bottomParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the image picker started by the upload button. Only RESULT_OK counts, so a
        // cancelled pick does nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            final ImageView uploadButton = this.actionBar.findViewById(uploadButtonId);
            // The picked content URI is turned into a file path for the upload.
            String path = getPathFromUri(data.getData());
            try {
                CyanRequestListener<AttachementResp> attachmentCallback = new CyanRequestListener<AttachementResp>() {
                    @Override
                    public void onRequestSucceeded(AttachementResp data2) {
                        // The URL is stored before the preview is decoded, so a failure to open
                        // the file still leaves the attachment URL set.
                        CyanPostCommentActivity.this.attachUrl = data2.url;
                        try {
                            // Decodes the picked file into the upload button as a thumbnail;
                            // hasAttachment becomes true only when the file opens.
                            FileInputStream stream = new FileInputStream(path);
                            try {
                                uploadButton.setScaleType(ImageView.ScaleType.FIT_XY);
                                uploadButton.setImageBitmap(BitmapFactory.decodeStream(stream));
                                CyanPostCommentActivity.this.hasAttachment = true;
                            } finally {
                                try {
                                    stream.close();
                                } catch (IOException ignored) {
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        // The badge is shown once the upload call succeeds.
                        ImageView uploadPreview = CyanPostCommentActivity.this.actionBar.findViewById(CyanPostCommentActivity.uploadPreviewId);
                        uploadPreview.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onRequestFailed(CyanException error) {
                        Toast.makeText(CyanPostCommentActivity.this, error.errorMessage, Toast.LENGTH_SHORT).show();
                    }
                };
                // attachUpload reports through the callback; a CyanException it throws right away
                // is handled by the catch.
                CyanSdk.getInstance(this).attachUpload(new File(path), attachmentCallback);
            } catch (CyanException e) {
                e.printStackTrace();
                if (e.errorCode == CyanException.PARSE_ERROR_CODE) {
                    showLoginMenu();
                } else {
                    Toast.makeText(this, e.errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Any return from the login activity closes the login popup, whatever the result code.
        if (requestCode == CyanSdk.OAUTH_RESULT_CODE && loginPopup != null) {
            loginPopup.dismiss();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While the emoji panel is open, back closes the panel only; the next back leaves the
        // screen.
        if (CyanSdk.config.comment.useFace && this.faceLayout.getVisibility() == View.VISIBLE) {
            this.faceLayout.setVisibility(View.GONE);
            this.faceButton.setImageBitmap(CyanSdk.ico32);
            this.faceButton.setBackgroundResource(0);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.topicId = getIntent().getLongExtra("topic_id", 0L);
        this.replyId = getIntent().getLongExtra("reply_id", 0L);
        // Null when the caller sends no nickname.
        this.replyNick = getIntent().getStringExtra("reply_nick");
        this.userId = getIntent().getLongExtra("user_id", 0L);
        // Must run before setContentView, as the framework rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // "input_method" is the service name for InputMethodManager.
        this.inputMethodManager = (InputMethodManager) getSystemService("input_method");
        this.resizeLayout = new ResizeLayout(this);
        // The listener gets the layout's size changes, which is how keyboard height is measured.
        this.resizeLayout.setOnResizeListener(this.resizeListener);
        this.resizeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initToolbar();
        // The bottom bar is built only when at least one of score, upload or emoji is enabled.
        if (CyanSdk.config.comment.showScore || CyanSdk.config.comment.uploadFiles || CyanSdk.config.comment.useFace) {
            initBottomLayout();
            this.resizeLayout.addView(this.bottomLayout);
        }
        initCommentEdit();
        // Posted so it runs after the first layout pass, when getHeight returns the measured size
        // rather than 0.
        this.commentEdit.post(new Runnable() {
            @Override
            public void run() {
                CyanPostCommentActivity.this.originalHeight = CyanPostCommentActivity.this.commentEdit.getHeight();
            }
        });
        this.resizeLayout.addView(this.toolbar);
        this.resizeLayout.addView(this.commentEdit);
        // Resize mode makes the keyboard shrink the ResizeLayout, which triggers the resize
        // listener.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(this.resizeLayout);
    }
}
