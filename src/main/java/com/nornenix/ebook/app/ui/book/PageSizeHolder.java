package com.nornenix.ebook.app.ui.book;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.nornenix.ebook.app.utils.DisplayUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The reader's page metrics: the paints that lay out and draw the pages (one paint for both, so
 * a page drawn holds what was laid out), the spacing, the content size, and for each line count
 * the overshoot a full page had, which drawing takes off each line.
 */
public class PageSizeHolder {
    public enum ThemeMode {night, normal}

    private static final PageSizeHolder instance = new PageSizeHolder();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<String, Float> extraSpacing = new HashMap<>();
    private float lineSpacing;
    private float contentWidth;
    private float contentHeight;

    public static PageSizeHolder getInstance() {
        return instance;
    }

    private PageSizeHolder() {
        titlePaint.setFakeBoldText(true);
        setTextColor(Color.parseColor("#414141"));
        applyFont(BookshelfManager.getInstance().getFont());
        applyInterval();
    }

    public void setThemeMode(ThemeMode mode) {
        if (mode == ThemeMode.night) {
            setTextColor(Color.parseColor("#888888"));
        } else {
            setTextColor(Color.parseColor("#414141"));
        }
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        titlePaint.setColor(color);
    }

    /** Takes the line spacing from the settings. */
    public void applyInterval() {
        lineSpacing = DisplayUtils.dpToPx(BookshelfManager.getInstance().getLineSpacing());
    }

    /** Takes the text size from the settings and the typeface from the font file (kept as the setting). */
    public void applyFont(String path) {
        Typeface typeface = Typeface.DEFAULT;
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            try {
                typeface = Typeface.createFromFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BookshelfManager.getInstance().setFont(path == null ? "" : path);
        paint.setTypeface(typeface);
        titlePaint.setTypeface(typeface);
        float size = DisplayUtils.spToPx(BookshelfManager.getInstance().getFontSize());
        paint.setTextSize(size);
        titlePaint.setTextSize(size * 1.3f);
        extraSpacing.clear();
    }

    public void setSize(float width, float height) {
        contentWidth = width;
        contentHeight = height;
    }

    public float getContentWidth() {
        return contentWidth;
    }

    public float getContentHeight() {
        return contentHeight;
    }

    public Paint getPaint() {
        return paint;
    }

    public Paint getTextPaint() {
        return paint;
    }

    public Paint getTitlePaint() {
        return titlePaint;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    /** The extra space after a paragraph: half a line space. */
    public float getParagraphSpacing() {
        return lineSpacing / 2;
    }

    public float getParagraphIndent() {
        return getParagraphSpacing();
    }

    public synchronized void record(String lineCount, float extraPerLine) {
        extraSpacing.put(lineCount, extraPerLine);
    }

    public synchronized float getExtraSpacing(String lineCount) {
        Float extra = extraSpacing.get(lineCount);
        return extra == null ? 0 : extra;
    }

    public synchronized void reset() {
        extraSpacing.clear();
    }
}
