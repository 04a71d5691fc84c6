/* Stand-in for the maker's UI widget library: StrokeTextView, text drawn with an outline, sized from the view's height. */
package w;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Draws its text twice: first as a stroke in the stroke color, then filled in the fill color on
 * top. With a height ratio set, the text size follows the content height times that ratio.
 */
public class StrokeTextView extends TextView {
    private int strokeColor = 0xFF000000;
    private float heightRatio;
    private boolean drawingPasses;

    public StrokeTextView(Context context) {
        super(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param ratio the text size as a share of the content height; 0 or less keeps the set size
     */
    public void setTextHeightRatio(float ratio) {
        heightRatio = ratio;
        applyHeightRatio(getHeight());
    }

    public void setTextFillColor(int color) {
        setTextColor(color);
    }

    public void setTextStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyHeightRatio(h);
    }

    private void applyHeightRatio(int height) {
        final int content = height - getPaddingTop() - getPaddingBottom();
        if (heightRatio > 0 && content > 0) {
            final float size = content * heightRatio;
            if (size != getTextSize()) {
                // Posted, because a size change from inside layout is ignored until the next pass.
                post(() -> setTextSize(TypedValue.COMPLEX_UNIT_PX, size));
            }
        }
    }

    @Override
    public void invalidate() {
        // The color swaps in onDraw must not schedule another draw.
        if (!drawingPasses) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final ColorStateList fill = getTextColors();
        final Paint paint = getPaint();
        drawingPasses = true;
        setTextColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(Math.max(1f, getTextSize() / 8f));
        super.onDraw(canvas);
        setTextColor(fill);
        paint.setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
        drawingPasses = false;
    }
}
