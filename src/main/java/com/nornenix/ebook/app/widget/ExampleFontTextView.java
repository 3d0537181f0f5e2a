package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The sample text of the font screen, drawn in the font picked.
 */
public class ExampleFontTextView extends TextView {

    public ExampleFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
