/* Stand-in for the maker's social-network library: the camera preview area of the shop page,
 * bound to the draggable panel: touches on it go to the reference view. */
package com.cyberlink.beautycircle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;

public class LauncherCameraView extends FrameLayout {
    private View touchReferenceView;
    private View dragBar;
    private DraggableLivePanel panel;
    private View draggableAreaRoot;

    public LauncherCameraView(Context context) {
        super(context);
    }

    public LauncherCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindViews(View dragBar, DraggableLivePanel panel, View draggableAreaRoot) {
        this.dragBar = dragBar;
        this.panel = panel;
        this.draggableAreaRoot = draggableAreaRoot;
    }

    public void setTouchReferenceView(View view) {
        touchReferenceView = view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchReferenceView != null && touchReferenceView != this) {
            return touchReferenceView.dispatchTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
