/*
 * Draws one page of chapter text on a canvas, using the paints and spacing shared through the
 * PageSizeHolder singleton. setContent stores the chapter, its lines, its page index and a chapter
 * name, then requests a redraw. onDraw hands the stored lines to drawLines. On page 1 the chapter
 * name is wrapped and drawn above the body, and the body is pushed down to make room for it. After
 * the body, unless immersive mode is on, the height left below the text is reported to a layout
 * callback.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.nornenix.ebook.app.adapter.ChapterAdapter;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.ui.book.PageSizeHolder;
import com.nornenix.ebook.app.utils.DisplayUtils;

import java.util.Vector;

public class BookContentTextView extends View {
    /**
     * Read once at construction. It serves only as the wrap width for the title; body lines are
     * drawn as they are given.
     */
    private float contentWidth; //内容的宽度

    /**
     * The chapter page this view shows. Only the value 1 draws the title block.
     */
    private int readPage;
    private String chapterName;
    private Vector<String> lines;
    private BookChapter bookChapter;
    private ChapterAdapter.PageLayoutCallback adViewListener;
    private int textPaddingLeft;

    public BookContentTextView(Context context) {
        super(context);
        initMetrics();
    }

    public BookContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMetrics();
    }

    public BookContentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMetrics();
    }

    private void initMetrics() {
        textPaddingLeft = DisplayUtils.dpToPxRounded(15);
        contentWidth = PageSizeHolder.getInstance().getContentWidth();
    }

    private void drawLines(Vector<String> lines, Canvas canvas) {
        //y轴坐标值
        float y = 0;
        //计算行数
        int lineSize = 0;
        lineSize = lines.size();

        if (readPage == 1) {
            String title = chapterName;
            // The first title baseline sits three body steps down. Each body step is the text size
            // plus the line spacing minus the extra spacing for this page's line count. For
            // example, text size 40, spacing 20 and extra 5 give a step of 55, so titleY starts at
            // 165.
            y += (PageSizeHolder.getInstance().getTextPaint().getTextSize() + (PageSizeHolder.getInstance().getLineSpacing() - PageSizeHolder.getInstance().getExtraSpacing(String.valueOf(lineSize)))) * 3;
            //标题的y轴坐标值
            float titleY = y;

            if (!TextUtils.isEmpty(title)) {
                while (title.length() > 0) {
                    //计算行参数
                    int sumLen = PageSizeHolder.getInstance().getTitlePaint().breakText(title, true, contentWidth, null);

                    //绘制标题
                    canvas.drawText(title.substring(0, sumLen), textPaddingLeft, titleY, PageSizeHolder.getInstance().getTitlePaint());
                    title = title.substring(sumLen);
                    titleY += PageSizeHolder.getInstance().getTitlePaint().getTextSize() + DisplayUtils.dpToPx(5);
                    // Title lines advance titleY by the title text size plus 5dp, but advance y by
                    // a full body step. The body therefore starts one body step lower for each
                    // wrapped title line, whatever the title paint's size.
                    y += PageSizeHolder.getInstance().getTextPaint().getTextSize() + (PageSizeHolder.getInstance().getLineSpacing() - PageSizeHolder.getInstance().getExtraSpacing(String.valueOf(lineSize)));
                }
            }
        }

        if (lines == null || lines.size() == 0) {
            return;
        }

        for (int i = 0; i < lineSize; i++) {
            String line = lines.get(i);

            // A "LOAD_FAILED" line ends drawing at once. This also returns before the ad callback,
            // so no leftover height is reported for this page.
            if ("LOAD_FAILED".equals(line)) {
                return;
            }

            // y is a baseline, so the text size is added before drawing to keep the line's glyphs
            // below the previous line.
            y += PageSizeHolder.getInstance().getTextPaint().getTextSize();
            //画出本页的每一行
            canvas.drawText(line, textPaddingLeft, y, PageSizeHolder.getInstance().getTextPaint());

            y += PageSizeHolder.getInstance().getLineSpacing() - PageSizeHolder.getInstance().getExtraSpacing(String.valueOf(lineSize));

            // A line starting with a space gets the paragraph indent added as extra vertical space
            // after it, except at index 0.
            if (line.startsWith(" ")) {
                if (i > 0) {
                    y += PageSizeHolder.getInstance().getParagraphIndent();
                }
            }
        }

        if (!ImmersiveHelper.immersive && adViewListener != null) {
            // 内容下方剩余的高度
            float adPaddingHeight = PageSizeHolder.getInstance().getContentHeight() - y;
            adViewListener.onPageLayout(getWidth(), adPaddingHeight, bookChapter);
        }
    }

    /**
     * With a null chapter, lines and readPage keep their earlier values. An empty name is looked
     * up by novel and chapter id. If anything throws, the exception is printed, swallowed and
     * postInvalidate is skipped.
     */
    public void setContent(BookChapter bookChapter, String chapterName, ChapterAdapter.PageLayoutCallback adViewListener) {
        try {
            this.adViewListener = adViewListener;
            this.bookChapter = bookChapter;

            if (bookChapter != null) {
                this.lines = bookChapter.getValues();
                this.readPage = bookChapter.getReadPage();
            }

            this.chapterName = chapterName;

            if (TextUtils.isEmpty(chapterName) && bookChapter != null) {
                this.chapterName = BookshelfManager
                        .getInstance()
                        .getChapterName(bookChapter.getNovelid(), bookChapter.getChapterId());
            }

            postInvalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ChapterAdapter.PageLayoutCallback getAdviewListener() {
        return adViewListener;
    }

    public BookChapter getBookChapter() {
        return bookChapter;
    }

    public String getChapterName() {
        return chapterName;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

         // With no lines nothing is drawn, so neither the title nor the ad callback runs.
         if (lines != null && lines.size() > 0) {
             drawLines(lines, canvas);
        }
    }
}
