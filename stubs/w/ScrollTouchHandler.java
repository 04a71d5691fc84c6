/* Stand-in for the maker's UI widget library: ScrollTouchHandler, a touch listener that reports when a scroll view starts and stops scrolling. */
package w;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Set as the touch listener of a scroll view. It reports the scroll states of
 * {@link AbsListView.OnScrollListener}: touch scroll while the finger drags, fling after release
 * while the content keeps moving, and idle once the content has stopped.
 */
public class ScrollTouchHandler implements View.OnTouchListener {

    /**
     * Receives the scroll states, {@link AbsListView.OnScrollListener#SCROLL_STATE_IDLE} and the
     * others.
     */
    public interface OnScrollStateChangedListener {
        void onScrollStateChanged(int scrollState);
    }

    private static final long POLL_INTERVAL_MS = 50L;

    private final View scrollView;
    private final ViewGroup scrollingView;
    private final boolean vertical;
    private final boolean passTouches;
    private final int[] location = new int[2];
    private OnScrollStateChangedListener listener;
    private int state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private int lastPosition;

    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            final int position = contentPosition();
            if (position == lastPosition) {
                setState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            } else {
                lastPosition = position;
                scrollView.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    /**
     * @param scrollView    the view this handler listens to
     * @param scrollingView the content that moves while scrolling; its position on screen tells
     *                      when scrolling has stopped
     * @param vertical      true for a vertical scroll, false for a horizontal one
     * @param listener      receives the states, may be null and set later
     * @param passTouches   true to leave the touches to the scroll view after looking at them,
     *                      false to consume them here
     */
    public ScrollTouchHandler(View scrollView, ViewGroup scrollingView, boolean vertical,
                              OnScrollStateChangedListener listener, boolean passTouches) {
        this.scrollView = scrollView;
        this.scrollingView = scrollingView;
        this.vertical = vertical;
        this.listener = listener;
        this.passTouches = passTouches;
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scrollView.removeCallbacks(idleCheck);
                lastPosition = contentPosition();
                break;
            case MotionEvent.ACTION_MOVE:
                if (contentPosition() != lastPosition) {
                    setState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    setState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                    lastPosition = contentPosition();
                    scrollView.postDelayed(idleCheck, POLL_INTERVAL_MS);
                }
                break;
            default:
                break;
        }
        return !passTouches;
    }

    private int contentPosition() {
        scrollingView.getLocationOnScreen(location);
        return vertical ? location[1] : location[0];
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (listener != null) {
            listener.onScrollStateChanged(newState);
        }
    }
}
