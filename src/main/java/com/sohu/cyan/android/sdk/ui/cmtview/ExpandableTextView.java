/*
 * Shows text cut to a trim length and switches between the shortened and full text on each tap.
 * setText stores the full text, builds the shortened copy and shows the one the collapsed flag
 * selects. setTrimLength rebuilds the shortened copy from the stored text and redraws. The first
 * trim length comes from the trimLength XML attribute, or 100 if it is not set.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.R;

/*
	用法：
	<com.sohu.cyan.android.sdk.ui.cmtview.ExpandableTextView
		android:id="@+id/expandText"
		android:layout_width="wrap_content"
		android:layout_height="wrap_content"
		android:layout_margin="10dp"/>
	
	activity:
	ExpandableTextView expTv1 = findViewById(R.id.expandText);
	expTv1.setTrimLength(5);
	expTv1.setText(longText);
*/
public class ExpandableTextView extends TextView {

	/* The trimmed length */ // 折叠的长度
	private int trimLength;
	/* The original text */// 原始的内容
	private CharSequence originalText;
	/* The trimmed text */// 折叠后的内容
	private CharSequence displayText;
	/* Boolean for showing less/more */// 是否显示折叠状态
	private boolean collapsed = true;
	/* To handle setting text */// 文本内容设置
	private TextView.BufferType bufferType;

	public ExpandableTextView(Context context) {
		this(context, null);
	}
	
	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		trimLength = typedArray.getInt(R.styleable.ExpandableTextView_trimLength, 100);
		// The TypedArray is recycled only after trimLength has been read from it.
		typedArray.recycle();

		setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Flips the flag; refreshText then shows the other version of the text.
				collapsed = collapsed ? false : true;
				refreshText();
				requestFocusFromTouch();
			}
		});
	}

	/**
	 * Reads originalText rather than the argument. When it is longer than trimLength, it keeps the
	 * first trimLength+1 characters and appends five dots. For example, trimLength 5 and
	 * "abcdefghij" give "abcdef.....". Shorter text, or null, comes back unchanged.
	 */
	private CharSequence trimText(CharSequence text) {
		CharSequence trimmedText = text;
		if (originalText != null && originalText.length() > trimLength) {
			trimmedText = new SpannableStringBuilder(originalText, 0,
					 trimLength+1).append("....."); 
		}
		return trimmedText;
	}

	private void refreshText() {
		// Calls super.setText directly. Going through the overridden setText would replace
		// originalText with the displayed, possibly shortened, text.
		super.setText(getDisplayableText(), bufferType);
	}

	private CharSequence getDisplayableText() {
		return collapsed ? displayText : originalText;
	}

	public CharSequence getOriginalText() {
		return originalText;
	}

	public int getTrimLength() {
		return trimLength;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		originalText = text;
		displayText = trimText(originalText);
		bufferType = type;
		refreshText();
	}

	public void setTrimLength(int trimLength) {
		this.trimLength = trimLength;
		// Takes effect at once. If no text has been set yet, originalText is null and the
		// shortened text stays null.
		displayText = trimText(originalText);

		refreshText();
	}
}
