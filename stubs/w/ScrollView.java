/* Stand-in for the maker's UI widget library: ScrollView, a vertical scroll view that reports scrolling and child visibility. */
package w;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ScrollView extends android.widget.ScrollView {

    /**
     * Told about every scroll position change.
     */
    public interface OnScrollViewListener {
        void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private OnScrollViewListener onScrollViewListener;

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        onScrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (onScrollViewListener != null) {
            onScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    /**
     * Whether any part of the descendant lies in the scrolled window. Views outside this scroll
     * view count as hidden.
     */
    public boolean isViewVisible(View childView) {
        final Rect rect = rectInScrollView(childView);
        if (rect == null) {
            return false;
        }
        return Rect.intersects(rect, visibleWindow());
    }

    /**
     * Whether the bottom edge of the descendant lies in the scrolled window. A view that has no
     * height yet counts as hidden.
     */
    public boolean isViewBottomVisible(View targetView) {
        final Rect rect = rectInScrollView(targetView);
        if (rect == null || rect.height() == 0) {
            return false;
        }
        final Rect window = visibleWindow();
        return rect.bottom >= window.top && rect.bottom <= window.bottom;
    }

    /**
     * Same as {@link #isViewVisible(View)}.
     */
    public boolean isChildVisible(View childView) {
        return isViewVisible(childView);
    }

    /**
     * Visible with its bottom edge on screen, see {@link #isViewVisible(View)} and
     * {@link #isViewBottomVisible(View)}.
     */
    public boolean isChildFullyVisible(View childView) {
        return isViewVisible(childView) && isViewBottomVisible(childView);
    }

    private Rect visibleWindow() {
        return new Rect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
    }

    private Rect rectInScrollView(View view) {
        if (view == null) {
            return null;
        }
        final Rect rect = new Rect();
        view.getDrawingRect(rect);
        try {
            offsetDescendantRectToMyCoords(view, rect);
        } catch (IllegalArgumentException notDescendant) {
            return null;
        }
        return rect;
    }
}
