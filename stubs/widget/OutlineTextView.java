/* Stand-in for the maker's UI widget library: OutlineTextView, text drawn with an outline. */
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Draws its text twice: first stroked with the outline color and width, then filled in the text
 * color on top. An outline width of 0 draws plain text.
 */
public class OutlineTextView extends TextView {
    private int outlineColor = 0xFF000000;
    private float outlineWidth;
    private boolean drawingPasses;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param width the stroke width in pixels
     */
    public void setOutlineWidth(float width) {
        outlineWidth = width;
        invalidate();
    }

    public void setOutlineColor(int color) {
        outlineColor = color;
        invalidate();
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
        if (outlineWidth <= 0) {
            super.onDraw(canvas);
            return;
        }
        final ColorStateList fill = getTextColors();
        final Paint paint = getPaint();
        drawingPasses = true;
        setTextColor(outlineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(outlineWidth);
        super.onDraw(canvas);
        setTextColor(fill);
        paint.setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
        drawingPasses = false;
    }
}
