/* Stand-in for the maker's UI widget library: BarrierView, a view that stops touches and reports them. */
package w;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Laid over other views, it receives their touches. Each touch goes to the listener, whose answer
 * says whether the barrier consumes it; without a listener every touch is consumed.
 */
public class BarrierView extends View {

    /**
     * Receives the touches that reach a barrier.
     */
    public interface OnBarrierTouchListener {
        /**
         * @param outside true when the touch lies outside the barrier's bounds (a move or release
         *                after the finger left it, or an outside event)
         * @return true to consume the touch, false to let it pass
         */
        boolean onBarrierTouch(View view, MotionEvent event, boolean outside);
    }

    private OnBarrierTouchListener listener;

    public BarrierView(Context context) {
        super(context);
    }

    public BarrierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarrierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBarrierTouchListener(OnBarrierTouchListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return true;
        }
        final boolean outside = event.getActionMasked() == MotionEvent.ACTION_OUTSIDE
                || event.getX() < 0 || event.getY() < 0
                || event.getX() > getWidth() || event.getY() > getHeight();
        return listener.onBarrierTouch(this, event, outside);
    }
}
