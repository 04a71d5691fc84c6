/* Stand-in for the maker's UI widget library: MultiColorView, a swatch split between two to four colors. */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The split colors are drawn as the view's background, so {@link #setBackgroundColor(int)} turns
 * the view back into a single color. Two colors are side by side; with three, the first two share
 * the top part (the given share of the height) side by side and the third fills the rest below;
 * four fill the quarters left to right, top to bottom.
 */
public class MultiColorView extends View {

    public MultiColorView(Context context) {
        super(context);
    }

    public MultiColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTwoColors(int color1, int color2) {
        setBackground(new SplitColorDrawable(new int[]{color1, color2}, 1f));
    }

    /**
     * @param topShare the share of the height (0 to 1) taken by the first two colors
     */
    public void setThreeColors(int color1, int color2, int color3, float topShare) {
        setBackground(new SplitColorDrawable(new int[]{color1, color2, color3}, topShare));
    }

    public void setFourColors(int color1, int color2, int color3, int color4) {
        setBackground(new SplitColorDrawable(new int[]{color1, color2, color3, color4}, 1f));
    }

    private static final class SplitColorDrawable extends Drawable {
        private final Paint paint = new Paint();
        private final int[] colors;
        private final float topShare;

        SplitColorDrawable(int[] colors, float topShare) {
            this.colors = colors;
            this.topShare = topShare;
        }

        @Override
        public void draw(Canvas canvas) {
            final Rect b = getBounds();
            final int midX = b.left + b.width() / 2;
            final int midY = b.top + b.height() / 2;
            switch (colors.length) {
                case 2:
                    fill(canvas, colors[0], b.left, b.top, midX, b.bottom);
                    fill(canvas, colors[1], midX, b.top, b.right, b.bottom);
                    break;
                case 3:
                    final int splitY = b.top + Math.round(b.height() * topShare);
                    fill(canvas, colors[0], b.left, b.top, midX, splitY);
                    fill(canvas, colors[1], midX, b.top, b.right, splitY);
                    fill(canvas, colors[2], b.left, splitY, b.right, b.bottom);
                    break;
                default:
                    fill(canvas, colors[0], b.left, b.top, midX, midY);
                    fill(canvas, colors[1], midX, b.top, b.right, midY);
                    fill(canvas, colors[2], b.left, midY, midX, b.bottom);
                    fill(canvas, colors[3], midX, midY, b.right, b.bottom);
                    break;
            }
        }

        private void fill(Canvas canvas, int color, int left, int top, int right, int bottom) {
            paint.setColor(color);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
