/* Stand-in for the maker's UI widget library: NailColorView, a color swatch in the shape of a mask bitmap. */
package w;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Paints the color through the alpha of a mask bitmap, scaled to fit the view and centered. Without
 * a mask the color fills a circle.
 */
public class NailColorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private Bitmap mask;
    private int color;

    public NailColorView(Context context) {
        super(context);
    }

    public NailColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NailColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param mask  the shape, or null for a circle
     * @param color the ARGB color
     */
    public void setMaskAndColor(Bitmap mask, int color) {
        this.mask = mask;
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (mask == null || mask.isRecycled()) {
            paint.setColorFilter(null);
            paint.setColor(color);
            canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, Math.min(width, height) / 2f, paint);
            return;
        }
        final float scale = Math.min(width / mask.getWidth(), height / mask.getHeight());
        final float w = mask.getWidth() * scale;
        final float h = mask.getHeight() * scale;
        final float left = getPaddingLeft() + (width - w) / 2f;
        final float top = getPaddingTop() + (height - h) / 2f;
        rect.set(left, top, left + w, top + h);
        paint.setColor(0xFF000000);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mask, null, rect, paint);
    }
}
