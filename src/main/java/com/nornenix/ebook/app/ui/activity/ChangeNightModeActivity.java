/*
 * Full-screen interstitial shown while the app switches between day and night. It displays a moon
 * or a sun image according to the app's current night flag and ignores the back key. Once its
 * window gains focus, it closes itself after 2000 ms using the night transition animations.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.NoBackBaseActivity;
import com.nornenix.ebook.app.utils.ParamHolder;

/**
 * 日夜切换
 */
public class ChangeNightModeActivity extends NoBackBaseActivity {

	private ImageView nightModeImage;

	@Override
	protected int getToolBarMenuView() {
		return 0;
	}

	/**
	 * The body is empty and does not call super, so back does nothing; the screen only leaves
	 * through the delayed finish.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_mode);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		nightModeImage = findViewById(R.id.change_night_mode_imageview);
		boolean night = SampleApplicationLike.getAppClient().isNight();
		if (night) {
			nightModeImage.setImageResource(R.drawable.moon);
		} else {
			nightModeImage.setImageResource(R.drawable.sun);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Timing from focus rather than from onCreate starts the 2000 ms delay once the window is
		// on screen. Each regain of focus posts another finish.
		if (hasFocus) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
			try {
				finish();
				overridePendingTransition(R.anim.activity_night_in, R.anim.activity_night_out);
				} catch (Exception e) {
				}
			}
			}, 2000);
		}
	}

	@Override
	protected void onEventCallback(ParamHolder paramHolder) {

	}

	@Override
	protected void onItemMenuSelected(MenuItem menuItem) {}

}
