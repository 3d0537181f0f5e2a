package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.nornenix.ebook.app.R;

/**
 * A book's place in a ranking: its number in a round badge, the first three in the app colour.
 */
public class RankView extends TextView {

    public RankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        int size = (int) (22 * getResources().getDisplayMetrics().density);
        setMinWidth(size);
        setMinHeight(size);
    }

    public void setRankTxt(int rank) {
        setText(String.valueOf(rank));
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(rank <= 3 ? getResources().getColor(R.color.app_normal_color) : 0xFF999999);
        setBackground(badge);
    }
}
