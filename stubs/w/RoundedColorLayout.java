/* Stand-in for the maker's UI widget library: RoundedColorLayout, a FrameLayout on a fully rounded color background. */
package w;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Its background is one color with a corner radius of half the shorter side (a pill for a wide
 * button).
 */
public class RoundedColorLayout extends FrameLayout {
    private final GradientDrawable background = new GradientDrawable();

    public RoundedColorLayout(Context context) {
        this(context, null);
    }

    public RoundedColorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedColorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        background.setShape(GradientDrawable.RECTANGLE);
        setBackground(background);
    }

    public void setColor(int color) {
        background.setColor(color);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        background.setCornerRadius(Math.min(w, h) / 2f);
    }
}
