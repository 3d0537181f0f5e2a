package com.sohu.cyan.android.sdk.ui.cmtpost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sohu.cyan.android.sdk.activity.CyanPostCommentActivity;
import com.sohu.cyan.android.sdk.api.Config;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.AccessToken;
import com.sohu.cyan.android.sdk.util.DensityUtils;
import com.sohu.cyan.android.sdk.util.StringUtils;

/**
 * The sign-in choices shown over the post screen when posting needs a token: one button for each
 * platform the config turns on (through the authorize page, or the app's own listener with
 * Custom_oauth_login), the app's own sign-in (SSOLogin), anonymous posting when an anonymous token
 * is set, and cancel.
 */
public class LoginMenu extends LinearLayout {
	/** platform_id sent to the authorize page */
	public static final int SINA = 1, QQ = 2, SOHU = 3;

	private final Activity activity;

	public LoginMenu(Context context) {
		super(context);
		activity = (Activity) context;
		final Config c = CyanSdk.config;
		setOrientation(VERTICAL);
		setGravity(Gravity.BOTTOM);
		setBackgroundColor(0x99000000);
		if (c.login.QQ) {
			addButton("QQ登录", CyanSdk.ico14, c.login.Custom_oauth_login ? c.login.QQ_btn_listerner : authorize(QQ));
		}
		if (c.login.SINA) {
			addButton("微博登录", CyanSdk.ico16, c.login.Custom_oauth_login ? c.login.SINA_btn_listerner : authorize(SINA));
		}
		if (c.login.SOHU) {
			addButton("搜狐登录", CyanSdk.ico18, authorize(SOHU));
		}
		if (c.login.SSOLogin) {
			addButton("账号登录", CyanSdk.ico31, new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivityForResult(new Intent(activity, c.login.loginActivityClass), CyanSdk.OAUTH_RESULT_CODE);
				}
			});
		}
		if (StringUtils.hasText(c.comment.anonymous_token)) {
			addButton("匿名发表", CyanSdk.ico19, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The anonymous token stands in for a sign-in until the post is sent.
					AccessToken token = new AccessToken();
					token.access_token = c.comment.anonymous_token;
					CyanSdk.getInstance(activity).setAccessToken(token);
					CyanPostCommentActivity.anonymous = true;
					CyanPostCommentActivity.loginPopup.dismiss();
					CyanPostCommentActivity.sendButton.performClick();
				}
			});
		}
		addButton("取消", null, new OnClickListener() {
			@Override
			public void onClick(View v) {
				CyanPostCommentActivity.loginPopup.dismiss();
			}
		});
	}

	private OnClickListener authorize(final int platformId) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				CyanSdk.getInstance(activity).startAuthorize(platformId, activity);
			}
		};
	}

	private void addButton(String text, Drawable icon, OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(text);
		button.setTextColor(Color.BLACK);
		button.setBackgroundColor(Color.WHITE);
		if (icon != null) {
			int size = DensityUtils.dpToPx(activity, 24);
			icon.setBounds(0, 0, size, size);
			button.setCompoundDrawables(icon, null, null, null);
		}
		button.setOnClickListener(listener);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(activity, 48));
		lp.setMargins(0, 1, 0, 0);
		addView(button, lp);
	}
}
