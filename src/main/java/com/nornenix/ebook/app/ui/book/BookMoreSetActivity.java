/*
 * Shows reading settings: a screen-off mode chosen from five exclusive options, plus toggles for
 * volume-key page flip, fullscreen tap-to-next, fullscreen mode and immersion. onCreate copies
 * each stored value from BookshelfManager or ImmersiveHelper into the selected state of its view.
 * One debounced listener writes each change back. Fullscreen and immersion changes are also posted
 * on the EventBus as a ParamHolder named "BOOKREAD_IMMERSION_READ", so that subscribers elsewhere
 * can react.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;

import org.greenrobot.eventbus.EventBus;

public class BookMoreSetActivity extends BaseActivity {

	private TextView closeModeSystem;
	private TextView closeModeOne;
	private TextView closeModeTwo;
	private TextView closeModeThree;
	private TextView closeModeKeep;
	private ImageView fullscreenNextCheck;
	private ImageView fullscreenModeCheck;
	private ImageView volumeFlipCheck;
	private ImageView immersionCheck;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the reader is not in portrait, the screen is locked to landscape and the swipe-back
		// gesture is disabled; this happens before the layout is set.
		if (!BookshelfManager.getInstance().isPortrait()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			getSwipeBackLayout().setEnableGesture(false);
		}
		setContentView(R.layout.activity_book_more_set);
		// Has to come before the setSelected calls below, which use the fields that initViews
		// assigns.
		initViews();
		immersionCheck.setSelected(ImmersiveHelper.isReadImmersion());
		volumeFlipCheck.setSelected(BookshelfManager.getInstance().isVolumeFlipPage());
		fullscreenNextCheck.setSelected(BookshelfManager.getInstance().isFullscreenClickNext());
		fullscreenModeCheck.setSelected(BookshelfManager.getInstance().isFullscreenMode());
		refreshCloseMode();
	}

	private void initViews() {
		// replaceAll removes every ">" from the settings title before it is shown.
		initTopBarOnlyTitle(R.id.book_more_set_actionbar, ResourceUtils.getString(this, R.string.book_menu_more_set_txt).replaceAll(">", ""));
		closeModeSystem = findViewById(R.id.activity_screen_close_mode_system);
		closeModeOne = findViewById(R.id.activity_screen_close_mode_one);
		closeModeTwo = findViewById(R.id.activity_screen_close_mode_two);
		closeModeThree = findViewById(R.id.activity_screen_close_mode_three);
		closeModeKeep = findViewById(R.id.activity_screen_close_mode_keep);

		closeModeSystem.setOnClickListener(clickListener);
		closeModeOne.setOnClickListener(clickListener);
		closeModeTwo.setOnClickListener(clickListener);
		closeModeThree.setOnClickListener(clickListener);
		closeModeKeep.setOnClickListener(clickListener);

		volumeFlipCheck = findViewById(R.id.cb_volume_flip_page);
		volumeFlipCheck.setOnClickListener(clickListener);
		findViewById(R.id.activity_volume_flip_page_layout).setOnClickListener(clickListener);

		immersionCheck = findViewById(R.id.cb_immersion_read);
		immersionCheck.setOnClickListener(clickListener);
		// The immersion row is made visible and clickable only when a navigation bar exists; the
		// checkbox gets the listener in every case.
		if (ImmersiveHelper.hasNavigationBar(this)) {
			findViewById(R.id.activity_immersion_read_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.activity_immersion_read_layout).setOnClickListener(clickListener);
		}

		fullscreenNextCheck = findViewById(R.id.cb_fullscreen_click_next);
		fullscreenNextCheck.setOnClickListener(clickListener);
		findViewById(R.id.activity_fullscreen_click_next_layout).setOnClickListener(clickListener);

		fullscreenModeCheck = findViewById(R.id.cb_fullscreen_mode);
		fullscreenModeCheck.setOnClickListener(clickListener);
		findViewById(R.id.activity_fullscreen_layout).setOnClickListener(clickListener);
	}

	/**
	 * Clears all five options, then selects the one that matches the stored mode: 0 system, 1 to 3
	 * the numbered options, 4 keep. A stored value outside 0–4 leaves none selected.
	 */
	private void refreshCloseMode() {
		closeModeSystem.setSelected(false);
		closeModeOne.setSelected(false);
		closeModeTwo.setSelected(false);
		closeModeThree.setSelected(false);
		closeModeKeep.setSelected(false);
		switch (BookshelfManager.getInstance().getScreenCloseMode()) {
			case 0:
				closeModeSystem.setSelected(true);
				break;
			case 1:
				closeModeOne.setSelected(true);
				break;
			case 2:
				closeModeTwo.setSelected(true);
				break;
			case 3:
				closeModeThree.setSelected(true);
				break;
			case 4:
				closeModeKeep.setSelected(true);
				break;
		}
	}

	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		protected void onDebouncedClick(View view) {
			// Each checkbox shares a case with its row, so a tap on either flips the same setting.
			// The view is flipped first and then its new isSelected value is saved, which keeps
			// the stored value equal to what is shown.
			switch (view.getId()) {
				case R.id.cb_volume_flip_page:
				case R.id.activity_volume_flip_page_layout:
					volumeFlipCheck.setSelected(!volumeFlipCheck.isSelected());
					BookshelfManager.getInstance().setVolumeFlipPage(volumeFlipCheck.isSelected());
					break;
				case R.id.cb_fullscreen_click_next:
				case R.id.activity_fullscreen_click_next_layout:
					fullscreenNextCheck.setSelected(!fullscreenNextCheck.isSelected());
					BookshelfManager.getInstance().setFullscreenClickNext(fullscreenNextCheck.isSelected());
					break;
				case R.id.activity_screen_close_mode_system:
					// The mode is written only when this option is not already selected, so
					// tapping the current mode does nothing.
					if (!closeModeSystem.isSelected()) {
						BookshelfManager.getInstance().setScreenCloseMode(0);
						refreshCloseMode();
					}
					break;
				case R.id.activity_screen_close_mode_one:
					if (!closeModeOne.isSelected()) {
						BookshelfManager.getInstance().setScreenCloseMode(1);
						refreshCloseMode();
					}
					break;
				case R.id.activity_screen_close_mode_two:
					if (!closeModeTwo.isSelected()) {
						BookshelfManager.getInstance().setScreenCloseMode(2);
						refreshCloseMode();
					}
					break;
				case R.id.activity_screen_close_mode_three:
					if (!closeModeThree.isSelected()) {
						BookshelfManager.getInstance().setScreenCloseMode(3);
						refreshCloseMode();
					}
					break;
				case R.id.activity_screen_close_mode_keep:
					if (!closeModeKeep.isSelected()) {
						BookshelfManager.getInstance().setScreenCloseMode(4);
						refreshCloseMode();
					}
					break;
				case R.id.cb_fullscreen_mode:
				case R.id.activity_fullscreen_layout:
					fullscreenModeCheck.setSelected(!fullscreenModeCheck.isSelected());
					BookshelfManager.getInstance().setFullscreenMode(fullscreenModeCheck.isSelected());
					// The fullscreen and immersion toggles post the same event name and differ
					// only in the value: BOOK_READ_FULLSCREEN here, BOOK_IMMERSION_BOTTOM below.
					ParamHolder holder = new ParamHolder();
					holder.setName("BOOKREAD_IMMERSION_READ");
					holder.setValue(BookConstants.BOOK_READ_FULLSCREEN);
					EventBus.getDefault().post(holder);
					break;
				case R.id.cb_immersion_read:
				case R.id.activity_immersion_read_layout:
					immersionCheck.setSelected(!immersionCheck.isSelected());
					ImmersiveHelper.setReadImmersion(immersionCheck.isSelected());
					ParamHolder holder2 = new ParamHolder();
					holder2.setName("BOOKREAD_IMMERSION_READ");
					holder2.setValue(BookConstants.BOOK_IMMERSION_BOTTOM);
					EventBus.getDefault().post(holder2);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected int getToolBarMenuView() {
		return 0;
	}

	@Override
	protected void onItemMenuSelected(MenuItem item) {

	}

	/**
	 * Incoming events are ignored; this screen only posts them.
	 */
	@Override
	protected void onEventCallback(ParamHolder holder) {

	}
}
