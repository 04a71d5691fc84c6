/*
 * Snaps a RecyclerView so that the child whose center lies nearest a fixed coordinate,
 * targetCenter, settles with its center exactly on that coordinate rather than on the middle of
 * the list. LinearSnapHelper's fling and settle logic calls findSnapView to choose the child and
 * calculateDistanceToFinalSnap to get the scroll offset. scrollToPositionAndSnap jumps to an
 * adapter position and then smooth-scrolls that item onto the target, retrying once after 300 ms
 * if the item is not laid out yet. attachToRecyclerView must run before scrollToPositionAndSnap.
 * setTargetCenter should be called before any snapping, since targetCenter starts at 0.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.pf.common.utility.Log;

public class FinalViewSnapHelper extends LinearSnapHelper {

    private RecyclerView recyclerView;
    private OrientationHelper verticalHelper;
    private OrientationHelper horizontalHelper;
    /**
     * Coordinate along the scroll axis, in the same frame as OrientationHelper.getDecoratedStart,
     * which is measured from the RecyclerView's own top or left edge; left at 0, children snap to
     * that edge.
     */
    private int targetCenter;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        // The reference is kept so that scrollToPositionAndSnap can act on the list; it stays null
        // until this method has run.
        this.recyclerView = recyclerView;
    }

    public void setTargetCenter(int targetCenter) {
        this.targetCenter = targetCenter;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // The vertical axis is checked first; returning null when neither axis scrolls tells
        // SnapHelper there is nothing to snap.
        if (layoutManager.canScrollVertically()) {
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        } else {
            return null;
        }
    }

    /**
     * Scans only the children that are currently attached, and ties keep the earlier child because
     * the comparison is strict. With targetCenter 500 and child centers 420 and 560, the diffs are
     * 80 and 60, so the second child wins.
     */
    private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {

        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestView = null;
        int diff, absDiff, minDiff = Integer.MAX_VALUE;

        for (int index = 0; index < childCount; index++) {
            final View child = layoutManager.getChildAt(index);
            int childCenter = helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2);
            diff = childCenter - targetCenter;
            absDiff = Math.abs(diff);

            if (absDiff < minDiff) {
                minDiff = absDiff;
                closestView = child;
            }
        }
        return closestView;
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        // An OrientationHelper is bound to one layout manager, so the cached helper is rebuilt
        // whenever a different manager is passed in.
        if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null || horizontalHelper.getLayoutManager() != layoutManager) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // out[0] is the x distance and out[1] the y distance; an axis that cannot scroll keeps 0.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(targetView, getHorizontalHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(targetView, getVerticalHelper(layoutManager));
        }
        return out;
    }

    /**
     * A positive result means the child's center lies past the target, and scrolling by that
     * amount brings it back. A start of 450 and a height of 145 give a center of 522.5; against a
     * target of 500 that is round(22.5) = 23.
     */
    private int distanceToCenter(View targetView, OrientationHelper helper) {
        final float childCenter =
                helper.getDecoratedStart(targetView)
                        + helper.getDecoratedMeasurement(targetView) * 0.5f;

        return Math.round(childCenter - targetCenter);
    }

    public void scrollToPositionAndSnap(final int position) {
        if (recyclerView == null) {
            Log.d("FinalViewSnapHelper", "recyclerView null");
            return;
        }

        // scrollToPosition only brings the item into view without animation; the posted step waits
        // for layout so the holder can be found and the item corrected onto the target.
        recyclerView.scrollToPosition(position);

        Globals.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null) {
                    return;
                }
                final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    snapToView(holder.itemView);
                    return;
                }

                // holder is not ready yet, retry after a short delay
                Globals.postDelayed(this::snapToPosition, 300);
            }

            // This is the only retry: if the holder is still missing, the list stays wherever
            // scrollToPosition left it.
            private void snapToPosition() {
                final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    snapToView(holder.itemView);
                }
            }
        });
    }

    /**
     * The distance is computed inside the posted runnable, so it uses the view's position after
     * any pending layout rather than its position at the time of the call.
     */
    private void snapToView(final View view) {
        Globals.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null) {
                    return;
                }
                final int[] outputs = calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), view);
                recyclerView.smoothScrollBy(outputs[0], outputs[1]);
            }
        });
    }
}
