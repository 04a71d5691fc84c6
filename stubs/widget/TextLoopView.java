/* Stand-in for the maker's UI widget library: TextLoopView, a horizontal, endlessly looping row of labels to pick from. */
package widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the labels side by side, wrapping around at the ends, with the selected one centered and
 * drawn in the highlight color. Dragging moves the row; on release it settles on the nearest
 * label. Tapping a label scrolls it to the center.
 */
public class TextLoopView extends View {

    /**
     * Told about the centered label.
     */
    public interface OnIndexChangeListener {
        /**
         * @param pos          the index of the label now in the center
         * @param isScrollTo   true while the row moves to a tapped label, false for a drag
         * @param isScrollStop true once the row has settled
         */
        void onIndexChange(int pos, boolean isScrollTo, boolean isScrollStop);
    }

    private static final long SETTLE_DURATION_MS = 200L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> labels = new ArrayList<>();
    private final int touchSlop;
    private float displayCount = 3f;
    private int normalColor = 0xFF000000;
    private int highlightColor = 0xFF000000;
    private OnIndexChangeListener listener;
    private float position;
    private int reportedIndex = -1;
    private float downX;
    private float lastX;
    private boolean dragging;
    private ValueAnimator animator;

    public TextLoopView(Context context) {
        this(context, null);
    }

    public TextLoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextLoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()));
    }

    public void setCategoryList(List<String> list) {
        labels.clear();
        if (list != null) {
            labels.addAll(list);
        }
        invalidate();
    }

    /**
     * @param count how many labels fit across the width; fractions show part of the outer ones
     */
    public void setDisplayCount(float count) {
        displayCount = count > 0 ? count : 1f;
        invalidate();
    }

    /**
     * Centers the label at once, without telling the listener.
     */
    public void setSelectedIndex(int index) {
        cancelAnimation();
        position = index;
        reportedIndex = wrap(index);
        invalidate();
    }

    public void setNormalColor(int color) {
        normalColor = color;
        invalidate();
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setOnIndexChangeListener(OnIndexChangeListener listener) {
        this.listener = listener;
    }

    private int wrap(int index) {
        final int n = labels.size();
        return n == 0 ? 0 : ((index % n) + n) % n;
    }

    private float itemWidth() {
        return getWidth() / displayCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (labels.isEmpty() || getWidth() == 0) {
            return;
        }
        final float itemWidth = itemWidth();
        final float centerX = getWidth() / 2f;
        final float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        final int centered = Math.round(position);
        final int reach = (int) Math.ceil(displayCount / 2f) + 1;
        for (int i = centered - reach; i <= centered + reach; i++) {
            final float x = centerX + (i - position) * itemWidth;
            paint.setColor(i == centered ? highlightColor : normalColor);
            canvas.drawText(labels.get(wrap(i)), x, baseline, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (labels.isEmpty() || getWidth() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelAnimation();
                downX = lastX = event.getX();
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    position -= (event.getX() - lastX) / itemWidth();
                    lastX = event.getX();
                    report(false, false);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    settleTo(Math.round(position), false);
                } else {
                    final float offset = (event.getX() - getWidth() / 2f) / itemWidth();
                    settleTo(Math.round(position + offset), true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                settleTo(Math.round(position), false);
                return true;
            default:
                return true;
        }
    }

    private void settleTo(final int target, final boolean isScrollTo) {
        cancelAnimation();
        animator = ValueAnimator.ofFloat(position, target);
        animator.setDuration(SETTLE_DURATION_MS);
        animator.addUpdateListener(animation -> {
            position = (Float) animation.getAnimatedValue();
            report(isScrollTo, false);
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                // Keeps the position small after many turns around the loop.
                position = wrap(target);
                invalidate();
                reportedIndex = wrap(target);
                if (listener != null) {
                    listener.onIndexChange(reportedIndex, isScrollTo, true);
                }
            }
        });
        animator.start();
    }

    private void report(boolean isScrollTo, boolean isScrollStop) {
        final int index = wrap(Math.round(position));
        if (index != reportedIndex) {
            reportedIndex = index;
            if (listener != null) {
                listener.onIndexChange(index, isScrollTo, isScrollStop);
            }
        }
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }
}
