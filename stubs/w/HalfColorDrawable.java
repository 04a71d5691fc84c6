/* Stand-in for the maker's UI widget library: HalfColorDrawable, fills the left or right half of its bounds with one color. */
package w;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class HalfColorDrawable extends Drawable {

    /**
     * Which half of the bounds is filled.
     */
    public enum Align {
        LEFT,
        RIGHT
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Align align;

    public HalfColorDrawable(int color, Align align) {
        this.align = align;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final int center = bounds.left + bounds.width() / 2;
        if (align == Align.LEFT) {
            canvas.drawRect(bounds.left, bounds.top, center, bounds.bottom, paint);
        } else {
            canvas.drawRect(center, bounds.top, bounds.right, bounds.bottom, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
