/* Stand-in for the maker's social-network library: a panel holding a top view (e.g. a live show
 * or camera) over a bottom view; the top view can be shrunk into a small floating window
 * (minimize) and restored (maximize), and moved. Built in code. */
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DraggableLivePanel extends FrameLayout {
    private static final float MIN_SCALE = 0.5f;

    private int layoutId;
    private FragmentManager fragmentManager;
    private Fragment topFragment;
    private Fragment bottomFragment;
    private int topViewHeight;
    private GestureDetector gestureDetector;
    private boolean topFragmentResize;
    private boolean scalingAnimation = true;
    private int marginBottom;
    private int marginRight;
    private FrameLayout topView;
    private FrameLayout bottomView;
    private boolean initialized;
    private boolean minimized;
    private AnimationCompleteCallback animationCallback;

    public interface AnimationCompleteCallback {
        void onAnimationComplete();
    }

    public DraggableLivePanel(Context context) {
        super(context);
    }

    public DraggableLivePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setTopFragment(Fragment fragment) {
        topFragment = fragment;
    }

    public void setBottomFragment(Fragment fragment) {
        bottomFragment = fragment;
    }

    public void setTopViewHeight(int height) {
        topViewHeight = height;
    }

    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    public void setTopFragmentResize(boolean resize) {
        topFragmentResize = resize;
    }

    public void setEnableScalingAnimation(boolean enable) {
        scalingAnimation = enable;
    }

    public void setTopFragmentMarginBottom(int margin) {
        marginBottom = margin;
    }

    public void setTopFragmentMarginRight(int margin) {
        marginRight = margin;
    }

    public void setAnimationCompleteCallback(AnimationCompleteCallback callback) {
        animationCallback = callback;
    }

    /** Builds the top and bottom views and puts the fragments into them. */
    public void initializeView() {
        if (layoutId != 0) {
            LayoutInflater.from(getContext()).inflate(layoutId, this, true);
        }
        bottomView = new FrameLayout(getContext());
        bottomView.setId(View.generateViewId());
        topView = new FrameLayout(getContext());
        topView.setId(View.generateViewId());
        addView(bottomView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(topView, new LayoutParams(LayoutParams.MATCH_PARENT,
                topViewHeight > 0 ? topViewHeight : LayoutParams.MATCH_PARENT));
        if (fragmentManager != null) {
            android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (bottomFragment != null) {
                transaction.replace(bottomView.getId(), bottomFragment);
            }
            if (topFragment != null) {
                transaction.replace(topView.getId(), topFragment);
            }
            transaction.commitAllowingStateLoss();
        }
        initialized = true;
    }

    public boolean isViewInitialized() {
        return initialized;
    }

    /** The view that is dragged and shrunk. */
    public View getDraggedView() {
        return topView;
    }

    public float getXScaleRatio() {
        return MIN_SCALE;
    }

    public float getYScaleRatio() {
        return MIN_SCALE;
    }

    public boolean isMaximized() {
        return !minimized;
    }

    public boolean isMinimized() {
        return minimized;
    }

    public boolean isClosedAtLeft() {
        return topView != null && topView.getTranslationX() + topView.getWidth() <= 0;
    }

    public boolean isClosedAtRight() {
        return topView != null && topView.getTranslationX() >= getWidth();
    }

    /** Shrinks the top view into the lower right corner. */
    public void minimize() {
        minimized = true;
        if (topView != null) {
            topView.setPivotX(topView.getWidth());
            topView.setPivotY(topView.getHeight());
            topView.setScaleX(MIN_SCALE);
            topView.setScaleY(MIN_SCALE);
            topView.setTranslationX(-marginRight);
            topView.setTranslationY(-marginBottom);
        }
        animationDone();
    }

    /** Restores the top view to full size. */
    public void maximize() {
        minimized = false;
        if (topView != null) {
            topView.setScaleX(1f);
            topView.setScaleY(1f);
            topView.setTranslationX(0f);
            topView.setTranslationY(0f);
        }
        animationDone();
    }

    /** Moves the shrunk top view so its upper left corner is at (left, top). */
    public void moveTo(int left, int top) {
        if (topView != null) {
            topView.setPivotX(0f);
            topView.setPivotY(0f);
            topView.setScaleX(MIN_SCALE);
            topView.setScaleY(MIN_SCALE);
            topView.setTranslationX(left);
            topView.setTranslationY(top);
            minimized = true;
        }
    }

    private void animationDone() {
        if (animationCallback != null) {
            animationCallback.onAnimationComplete();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
