/* Stand-in for the maker's UI widget library: InterceptableRelativeLayout, a RelativeLayout that can keep touches from its children. */
package w;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * While intercepted, touches stop at this layout: the children get none and the layout consumes
 * them, so nothing behind it reacts either.
 */
public class InterceptableRelativeLayout extends RelativeLayout {
    private boolean intercepted;

    public InterceptableRelativeLayout(Context context) {
        super(context);
    }

    public InterceptableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIntercepted(boolean intercepted) {
        this.intercepted = intercepted;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return intercepted || super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return intercepted || super.onTouchEvent(event);
    }
}
