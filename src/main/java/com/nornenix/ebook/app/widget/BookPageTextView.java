/*
 * Draws the reading footer: the page-number string right-aligned, and a battery icon followed by
 * the current time at the left. setPage stores the numbers and requests a redraw. onMeasure
 * records the content width less padding and fixes viewHeight at 50dp. onDraw derives the baseline
 * from viewHeight, draws the page text, then reads the battery level from MemoryCache and draws
 * the battery. The two drawing steps sit in separate try/catch blocks, so a failure in one still
 * lets the other draw.
 */
package com.nornenix.ebook.app.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.config.MemoryCache;
import com.nornenix.ebook.app.ui.book.PageSizeHolder;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.time.TimeFormatter;

public class BookPageTextView extends View {
    private int pageNumber;

    private int pageCount;

    /**
     * Set in onMeasure to the measured width minus left and right padding.
     */
    private int contentWidth; //内容的宽度

    /**
     * 15dp, of which only a fifth is used as the gap from the right edge of the page text.
     */
    private int horizontalOffset;

    private int batteryWidth;

    private int batteryHeight;

    private int margin;

    /**
     * Treated as a percentage: the battery fill scales by batteryLevel/100.
     */
    private int batteryLevel;

    private int baselineY;

    /**
     * onMeasure overwrites this with 50dp, so the baseline follows that fixed height rather than
     * the measured height.
     */
    private int viewHeight;

    /**
     * A single Rect is reused for every battery bar. Each draw sets all four edges before
     * drawRect.
     */
    private Rect batteryRect;

    public BookPageTextView(Context context) {
        super(context);
        initSizes();
    }

    public BookPageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes();
    }

    public BookPageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSizes();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initSizes() {
        horizontalOffset = DisplayUtils.dpToPxRounded(15);
        margin = DisplayUtils.dpToPxRounded(30);

        initBatteryDimensions();
    }

    private void drawBatteryLevel(Canvas canvas) {
        drawBatteryOutline(canvas);
        batteryRect.left = 0 + getPaddingLeft() + 3;
        // Multiplying before dividing keeps integer precision. For example, width 60, level 50 and
        // left padding 0 give right = 50 * 56 / 100 = 28.
        batteryRect.right = getPaddingLeft() + batteryLevel * (batteryWidth - 4) / 100;
        // The fill runs from baselineY - height + 4 to baselineY - 2, inside the 2px top and
        // bottom bars.
        batteryRect.top = baselineY + 3 - (batteryHeight - 1);
        batteryRect.bottom = baselineY - 2;

        float x = getPaddingLeft();
        canvas.drawRect(batteryRect, PageSizeHolder.getInstance().getPaint());

        // The time starts 10px past the battery's width, at paddingLeft + 10 + batteryWidth.
        x += 10;
        canvas.drawText(TimeFormatter.getCurrentTime(), x + batteryWidth, baselineY, PageSizeHolder.getInstance().getPaint());
    }



    private void initBatteryDimensions() {
        batteryRect = new Rect();
        batteryWidth = DisplayUtils.dpToPxRounded(20);
        batteryHeight = DisplayUtils.dpToPxRounded(9);
    }

    private void drawBatteryOutline(Canvas canvas) {
        // Battery outline, lines 2px wide
        batteryRect.left = 0 + getPaddingLeft();
        batteryRect.right = batteryRect.left + batteryWidth - 2;
        batteryRect.top = baselineY - batteryHeight;
        batteryRect.bottom = baselineY + 2 - batteryHeight;

        canvas.drawRect(batteryRect, PageSizeHolder.getInstance().getPaint());

        batteryRect.left = 0 + getPaddingLeft();
        batteryRect.right = batteryRect.left + 2;
        batteryRect.top = baselineY - batteryHeight;
        batteryRect.bottom = baselineY;

        canvas.drawRect(batteryRect, PageSizeHolder.getInstance().getPaint());

        batteryRect.left = 0 + getPaddingLeft() + batteryWidth - 2;
        batteryRect.right = batteryRect.left + 2;
        batteryRect.top = baselineY - batteryHeight;
        batteryRect.bottom = baselineY;

        canvas.drawRect(batteryRect, PageSizeHolder.getInstance().getPaint());

        batteryRect.left = 0 + getPaddingLeft();
        batteryRect.right = batteryRect.left + batteryWidth - 2;
        batteryRect.top = baselineY;
        batteryRect.bottom = baselineY + 2;

        canvas.drawRect(batteryRect, PageSizeHolder.getInstance().getPaint());

        batteryRect.left = 0 + getPaddingLeft() + batteryWidth;
        batteryRect.right = batteryRect.left + 3;
        //To center the battery tip
        batteryRect.top = baselineY + 3 - batteryHeight;
        batteryRect.bottom = baselineY - 3;

        canvas.drawRect(batteryRect, PageSizeHolder.getInstance().getPaint());
    }

    public void setPage(int page, int page_sum) {
        this.pageNumber = page;
        this.pageCount = page_sum;

        postInvalidate();
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // For example, viewHeight 150 and text size 36 give baselineY (150 - 36) / 2 = 57.
            baselineY = (int) ((viewHeight - PageSizeHolder.getInstance().getPaint().getTextSize()) / 2.0F);

            String pageString = ResourceUtils.getString(
                    getContext(),
                    R.string.book_read_page_txt,
                    String.valueOf(pageNumber),
                    String.valueOf(pageCount));
            int pageStringWidth = (int) PageSizeHolder.getInstance().getPaint().measureText(pageString);
            // horizontalOffset / 5 is integer division: 45 / 5 = 9. Left padding is added
            // afterwards to place x within the view.
            float x = contentWidth - pageStringWidth - horizontalOffset / 5;
            x += this.getPaddingLeft();

            canvas.drawText(pageString, x, baselineY, PageSizeHolder.getInstance().getPaint());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // If the key holds null or a non-Integer, the cast or unboxing throws. The catch then
            // skips the battery and the time.
            batteryLevel = (Integer) MemoryCache.getInstance().get("battery_broadcast_value_action");
            drawBatteryLevel(canvas);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Overrides super's result with the raw spec sizes, whatever the mode.
        setMeasuredDimension(contentWidth, MeasureSpec.getSize(heightMeasureSpec));

        contentWidth = contentWidth - this.getPaddingLeft() - this.getPaddingRight();
        viewHeight = DisplayUtils.dpToPxRounded(50);
    }
}
