package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;

/**
 * Touch listener for look items. It tells a tap from a long press by the time elapsed since the
 * down event.
 */
class LookItemTouchListener implements LooksImageAdapter.OnItemTouchListener {
    private final Runnable longPressTask;
    private long downTime;
    private long longPressTimeout;
    MotionEvent touchEvent;
    int position;
    final MakeupLooksBottomToolbar toolbar;

    LookItemTouchListener(MakeupLooksBottomToolbar toolbar) {
        this.toolbar = toolbar;
        // The long press fires 250 ms after the down event.
        this.longPressTimeout = 250L;
        this.position = -1;
        this.longPressTask = new MakeupLooksBottomToolbar$13$1(this);
    }

    // A short tap opens the item; holding past the timeout runs the long-press task.
    @Override
    public boolean onTouch(View view, MotionEvent event, int itemPosition) {
        this.touchEvent = MotionEvent.obtain(event);
        this.position = itemPosition;
        if (event.getAction() == 0) {
            this.downTime = System.currentTimeMillis();
            view.postDelayed(this.longPressTask, this.longPressTimeout);
        } else if (event.getAction() == 1) {
            // An up at or after 250 ms is not a tap, and the long-press task is left as it is.
            if (System.currentTimeMillis() - this.downTime < this.longPressTimeout) {
                view.removeCallbacks(this.longPressTask);
                MakeupLooksBottomToolbar.access$3200(this.toolbar, view, itemPosition);
            }
        } else if (!this.isInside(view, event.getX(), event.getY(), (float) ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
            view.removeCallbacks(this.longPressTask);
        }

        // Returns false, so the event is never consumed here.
        return false;
    }

    /**
     * Coordinates are view-local. With width 100 and slop 8, x is inside from -8 up to, but not
     * including, 108; y is checked the same way against the height.
     */
    private boolean isInside(View view, float x, float y, float slop) {
        float minimum = -slop;
        if (x >= minimum && y >= minimum && x < (float) (view.getRight() - view.getLeft()) + slop) {
            if (y < (float) (view.getBottom() - view.getTop()) + slop) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }
}
