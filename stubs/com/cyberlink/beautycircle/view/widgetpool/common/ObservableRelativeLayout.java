/* Stand-in for the maker's social-network library: a RelativeLayout that reports its pressed
 * state. */
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ObservableRelativeLayout extends RelativeLayout {
    private OnPressStateChangeListener listener;

    public interface OnPressStateChangeListener {
        void onPressStateChanged(ObservableRelativeLayout layout, boolean pressed);
    }

    public ObservableRelativeLayout(Context context) {
        super(context);
    }

    public ObservableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPressStateChangeListener(OnPressStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && listener != null) {
            listener.onPressStateChanged(this, pressed);
        }
    }
}
