package com.nornenix.ebook.app.ui.book.simulation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.book.BookReadPresenter;

/**
 * The page curl: the current page of the presenter drawn as a picture; a swipe or a tap on a
 * side turns it over to the next page or back to the one before, the fold following the finger.
 * A page turn that is let go early falls back and the presenter undoes it.
 */
public class PageView extends View {
    public interface TouchListener {
        boolean canTouch();

        boolean hasPrevPage();

        void onCancel();

        boolean hasNextPage();

        void onCenterClick();
    }

    private final Paint backPaint = new Paint();
    private final Paint shadowPaint = new Paint();
    private final int touchSlop;
    private BookReadPresenter factory;
    private TouchListener touchListener;
    /** The page layout the presenter binds; it is drawn into the pictures. */
    private View page;
    /** The current page, and during a turn the page it replaced. */
    private Bitmap current;
    private Bitmap previous;
    private int bgColor = Color.parseColor("#E8D8B7");
    private ValueAnimator animator;
    /** How far the turn has gone, 0 to 1. */
    private float progress;
    private boolean forward;
    private boolean dragging;
    private boolean turned;
    private float downX;

    public PageView(Context context) {
        this(context, null);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void initSize() {
        page = null;
        clearPage();
    }

    public void resetLayout() {
        initSize();
    }

    public void onOrientationChanged() {
        initSize();
    }

    public void setPageFactory(BookReadPresenter factory) {
        this.factory = factory;
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setBgColor(int color) {
        bgColor = color;
        clearPage();
    }

    public void refreshTheme() {
        clearPage();
    }

    /** Stops any turn; the current page is drawn again from the presenter. */
    public void clearPage() {
        if (animator != null) {
            animator.cancel();
        }
        current = null;
        previous = null;
        progress = 0;
        invalidate();
    }

    public void setAnimating(boolean animating) {
        if (!animating) {
            clearPage();
        }
    }

    /** The presenter moved to another page: turn to it (with the finger, or by itself). */
    public void turnPage() {
        if (animator != null) {
            animator.cancel();
        }
        previous = current;
        current = render();
        progress = 0;
        if (!dragging) {
            animateTo(1);
        }
        invalidate();
    }

    private Bitmap render() {
        if (factory == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        if (page == null) {
            page = LayoutInflater.from(getContext()).inflate(R.layout.item_read_list_content_layout, null);
        }
        Bitmap saved = previous;
        factory.refreshPageView(page, false);
        previous = saved;
        page.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        page.layout(0, 0, getWidth(), getHeight());
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        page.draw(canvas);
        return bitmap;
    }

    private void animateTo(final float end) {
        animator = ValueAnimator.ofFloat(progress, end).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (canceled) {
                    return;
                }
                if (end == 0 && factory != null) {
                    factory.applyPendingMove();
                    if (touchListener != null) {
                        touchListener.onCancel();
                    }
                    clearPage();
                } else {
                    previous = null;
                    invalidate();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (current == null) {
            current = render();
        }
        if (current == null) {
            canvas.drawColor(bgColor);
            return;
        }
        if (previous == null) {
            canvas.drawBitmap(current, 0, 0, null);
            return;
        }
        int width = getWidth();
        // The page on top is turned over at the fold x; its back shows left of the fold.
        Bitmap under = forward ? current : previous;
        Bitmap over = forward ? previous : current;
        float x = forward ? width * (1 - progress) : width * progress;
        canvas.drawBitmap(under, 0, 0, null);
        canvas.save();
        canvas.clipRect(0, 0, x, getHeight());
        canvas.drawBitmap(over, 0, 0, null);
        canvas.restore();
        float back = Math.min(x, (width - x) / 2);
        backPaint.setColor(bgColor);
        canvas.drawRect(x - back, 0, x, getHeight(), backPaint);
        backPaint.setColor(Color.argb(90, 255, 255, 255));
        canvas.drawRect(x - back, 0, x, getHeight(), backPaint);
        float shadow = width / 20f;
        shadowPaint.setShader(new LinearGradient(x, 0, x + shadow, 0, Color.argb(80, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(x, 0, x + shadow, getHeight(), shadowPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - downX;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (touchListener != null && !touchListener.canTouch() || factory == null) {
                    return false;
                }
                downX = event.getX();
                dragging = false;
                turned = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    turned = turn(dx < 0);
                }
                if (turned) {
                    progress = Math.max(0, Math.min(1, Math.abs(dx) / getWidth()));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        return true;
                    }
                    if (event.getX() < getWidth() / 3f) {
                        turn(false);
                    } else if (event.getX() > getWidth() * 2 / 3f) {
                        turn(true);
                    } else if (touchListener != null) {
                        touchListener.onCenterClick();
                    }
                } else if (turned) {
                    dragging = false;
                    animateTo(progress > 0.2f ? 1 : 0);
                } else {
                    clearPage();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private boolean turn(boolean next) {
        forward = next;
        if (next) {
            return (touchListener == null || touchListener.hasNextPage()) && factory.moveToNextChapter();
        }
        return (touchListener == null || touchListener.hasPrevPage()) && factory.moveToPreviousChapter();
    }
}
