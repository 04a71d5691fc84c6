/* Stand-in for the maker's UI widget library: IndicatorView, a row of page dots with one highlighted. */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws {@link #getCount()} indicators in a centered row, the one at {@link #setIndex(int)} with
 * the selected drawable and the others with the normal one.
 */
public class IndicatorView extends View {
    private static final float DEFAULT_MARGIN_DP = 4f;
    private static final float DEFAULT_SIZE_DP = 6f;

    private Drawable normal;
    private Drawable selected;
    private float normalWidth;
    private float normalHeight;
    private float normalInset;
    private float selectedWidth;
    private float selectedHeight;
    private float selectedInset;
    private float marginHorizontal;
    private float marginVertical;
    private int count;
    private int index;

    public IndicatorView(Context context) {
        super(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets both drawables from resources at their own sizes, a spacing of 4 dp and the count, and
     * selects the first indicator.
     */
    public static void configure(IndicatorView view, int count, int normalResId, int selectedResId) {
        setup(view, count, normalResId, selectedResId, DEFAULT_MARGIN_DP);
    }

    /**
     * Like {@link #configure(IndicatorView, int, int, int)} with the spacing between indicators
     * given in dp.
     */
    public static void setup(IndicatorView view, int count, int normalResId, int selectedResId, float marginDp) {
        final Context context = view.getContext();
        final float density = context.getResources().getDisplayMetrics().density;
        final Drawable normal = ContextCompat.getDrawable(context, normalResId);
        final Drawable selected = ContextCompat.getDrawable(context, selectedResId);
        view.setNormalIndicator(normal, sizeOf(normal, true, density), sizeOf(normal, false, density), 0);
        view.setSelectedIndicator(selected, sizeOf(selected, true, density), sizeOf(selected, false, density), 0);
        view.setIndicatorMargin(marginDp * density / 2f, 0);
        view.setCount(count);
        view.setIndex(0);
    }

    private static float sizeOf(Drawable drawable, boolean width, float density) {
        final int size = drawable == null ? -1 : width ? drawable.getIntrinsicWidth() : drawable.getIntrinsicHeight();
        return size > 0 ? size : DEFAULT_SIZE_DP * density;
    }

    /**
     * @param width  the width in pixels
     * @param height the height in pixels
     * @param inset  pixels left empty on each side inside that size
     */
    public void setNormalIndicator(Drawable drawable, float width, float height, float inset) {
        normal = drawable;
        normalWidth = width;
        normalHeight = height;
        normalInset = inset;
        requestLayout();
        invalidate();
    }

    /**
     * Same as {@link #setNormalIndicator(Drawable, float, float, float)} for the selected one.
     */
    public void setSelectedIndicator(Drawable drawable, float width, float height, float inset) {
        selected = drawable;
        selectedWidth = width;
        selectedHeight = height;
        selectedInset = inset;
        requestLayout();
        invalidate();
    }

    /**
     * @param horizontal pixels on the left and on the right of each indicator
     * @param vertical   pixels above and below each indicator
     */
    public void setIndicatorMargin(float horizontal, float vertical) {
        marginHorizontal = horizontal;
        marginVertical = vertical;
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        requestLayout();
        invalidate();
    }

    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    private float cellWidth() {
        return Math.max(normalWidth, selectedWidth) + 2 * marginHorizontal;
    }

    private float cellHeight() {
        return Math.max(normalHeight, selectedHeight) + 2 * marginVertical;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = Math.round(cellWidth() * count) + getPaddingLeft() + getPaddingRight();
        final int height = Math.round(cellHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        final float cell = cellWidth();
        final float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float left = getPaddingLeft() + (contentWidth - cell * count) / 2f;
        for (int i = 0; i < count; i++) {
            final boolean isSelected = i == index;
            final Drawable drawable = isSelected ? selected : normal;
            if (drawable != null) {
                final float w = isSelected ? selectedWidth : normalWidth;
                final float h = isSelected ? selectedHeight : normalHeight;
                final float inset = isSelected ? selectedInset : normalInset;
                final float x = left + (cell - w) / 2f;
                final float y = centerY - h / 2f;
                drawable.setBounds(Math.round(x + inset), Math.round(y + inset), Math.round(x + w - inset), Math.round(y + h - inset));
                drawable.draw(canvas);
            }
            left += cell;
        }
    }
}
