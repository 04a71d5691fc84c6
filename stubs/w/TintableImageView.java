/* Stand-in for the maker's UI widget library: TintableImageView, an ImageView tinted by a color state list. */
package w;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Tints its image with the color of a {@link ColorStateList} that matches the current drawable
 * state, so a pressed or selected view can take another color.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the tint list; null removes the tint.
     */
    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        refreshTint();
    }

    /**
     * Applies the tint again, for example after the image drawable was replaced.
     */
    public void refreshTint() {
        if (tint == null) {
            clearColorFilter();
            return;
        }
        final int color = tint.getColorForState(getDrawableState(), tint.getDefaultColor());
        super.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Removes the tint and shows the image in its own colors.
     */
    public void clearTint() {
        tint = null;
        clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tint != null && tint.isStateful()) {
            refreshTint();
        }
    }
}
