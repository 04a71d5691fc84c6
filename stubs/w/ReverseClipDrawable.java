/* Stand-in for the maker's UI widget library: ReverseClipDrawable, a clip drawable that hides the first part of its bounds. */
package w;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The opposite of {@link android.graphics.drawable.ClipDrawable}: at level L (0 to 10000) the
 * first L / 10000 of the width is clipped away and the rest of the wrapped drawable shows. Level 0
 * shows everything, level 10000 nothing. Only the horizontal orientation exists.
 */
public class ReverseClipDrawable extends Drawable implements Drawable.Callback {

    /**
     * The direction in which the clip grows.
     */
    public enum Orientation {
        HORIZONTAL
    }

    private static final int MAX_LEVEL = 10000;

    private final Drawable drawable;
    private final Rect clip = new Rect();

    public ReverseClipDrawable(Drawable drawable, Orientation orientation) {
        this.drawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable == null || getLevel() >= MAX_LEVEL) {
            return;
        }
        final Rect bounds = getBounds();
        final int hidden = (int) ((long) bounds.width() * getLevel() / MAX_LEVEL);
        clip.set(bounds.left + hidden, bounds.top, bounds.right, bounds.bottom);
        canvas.save();
        canvas.clipRect(clip);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        if (drawable != null) {
            drawable.setLevel(level);
        }
        invalidateSelf();
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return drawable != null && drawable.setState(state);
    }

    @Override
    public boolean isStateful() {
        return drawable != null && drawable.isStateful();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
