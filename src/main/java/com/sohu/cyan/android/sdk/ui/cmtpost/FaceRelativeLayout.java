/*
 * Builds the emoji panel as a seven-column grid backed by the shared EmojiUtils.emojis list, which
 * is loaded from assets the first time it is empty. Each cell decodes its image from the emoji's
 * asset path every time getView runs. A tap inserts the emoji's span at the cursor of the EditText
 * found under CyanPostCommentActivity.editTextId, so the context must be an Activity that holds
 * that view.
 */
package com.sohu.cyan.android.sdk.ui.cmtpost;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sohu.cyan.android.sdk.activity.CyanPostCommentActivity;
import com.sohu.cyan.android.sdk.entity.ChatEmoji;
import com.sohu.cyan.android.sdk.util.DensityUtils;
import com.sohu.cyan.android.sdk.util.EmojiUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Emoji panel of the post screen: a grid of the emojis listed in assets/emoji.txt. A tap puts
 * "[/name]" into the comment box at the cursor, shown as the emoji's image.
 */
public class FaceRelativeLayout extends RelativeLayout {

	public FaceRelativeLayout(final Context context) {
		super(context);
		setBackgroundColor(0xfff6f6f6);
		// The list is shared, so later panels reuse it without reading the assets again.
		if (EmojiUtils.emojis.isEmpty()) {
			EmojiUtils.initEmojis(context);
		}
		// Cells are 30 dp; padding and row spacing are a third of that, e.g. 90 px cells with 30
		// px gaps at density 3.
		final int size = DensityUtils.dpToPx(context, 30);
		GridView grid = new GridView(context);
		grid.setNumColumns(7);
		grid.setPadding(size / 3, size / 3, size / 3, size / 3);
		grid.setVerticalSpacing(size / 3);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return EmojiUtils.emojis.size();
			}

			@Override
			public Object getItem(int position) {
				return EmojiUtils.emojis.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is reused, but its bitmap is still decoded again from the asset.
				ImageView view = convertView != null ? (ImageView) convertView : new ImageView(context);
				view.setLayoutParams(new AbsListView.LayoutParams(size, size));
				try {
					InputStream in = context.getAssets().open(EmojiUtils.emojis.get(position).getPath());
					try {
						view.setImageBitmap(BitmapFactory.decodeStream(in));
					} finally {
						in.close();
					}
				} catch (IOException e) {
					// An unreadable asset leaves that cell blank instead of failing the whole
					// grid.
					view.setImageBitmap(null);
				}
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatEmoji emoji = EmojiUtils.emojis.get(position);
				EditText edit = ((Activity) context).findViewById(CyanPostCommentActivity.editTextId);
				// With no cursor, getSelectionStart returns -1, so Math.max puts the emoji at
				// position 0.
				edit.getText().insert(Math.max(edit.getSelectionStart(), 0),
						EmojiUtils.buildEmojiSpan(context, emoji.getPath(), "[/" + emoji.getName() + "]"));
			}
		});
		addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
