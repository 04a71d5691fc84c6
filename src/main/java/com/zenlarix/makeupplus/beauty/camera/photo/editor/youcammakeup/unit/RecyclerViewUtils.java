/*
 * Scrolls a RecyclerView to a position, or centers one of its item views, by posting the scroll to
 * a later main-thread message. scrollToPositionWithRetry combines both: it centers the item if its
 * holder is bound; otherwise it jumps to the position and tries once more through
 * ScrollRetryRunnable, which holds the list weakly. Centering and retrying do nothing while
 * accessibility touch exploration is on. ViewabilityTracker relies on isItemShown to decide
 * whether an item is on screen.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.pf.common.AppContext;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class RecyclerViewUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Looked up once, when the class loads, through the common AppContext.
     */
    private static final AccessibilityManager accessibilityManager = (AccessibilityManager) AppContext.get().getSystemService(Context.ACCESSIBILITY_SERVICE);

    public static void scrollToPosition(@NonNull final RecyclerView recyclerView, int position) {
        scrollWhenLaidOut(recyclerView, position, false);
    }

    // Posts the scroll to the position unless the item is already shown.
    public static void scrollWhenLaidOut(@NonNull final RecyclerView recyclerView, final int position, final boolean smooth) {
        // Skips the post if the item is already laid out at that position and shown. In the posted
        // task, stopScroll halts any running fling first so it cannot carry the list past the
        // target.
        if (!isItemShown(recyclerView, position)) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.stopScroll();

                    if (smooth) {
                        recyclerView.smoothScrollToPosition(position);
                    } else {
                        recyclerView.scrollToPosition(position);
                    }
                }
            });
        }
    }

    public static boolean isItemShown(@NonNull RecyclerView recyclerView, int position) {
        final RecyclerView.ViewHolder vh = recyclerView.findViewHolderForLayoutPosition(position);

        // The layout position is checked again, and isShown requires the view and all its
        // ancestors to be visible and attached to a window.
        if (vh != null && vh.getLayoutPosition() == position) {
            final View itemView = vh.itemView;
            return (itemView != null && itemView.isShown());
        }

        return false;
    }

    public static void centerItemView(@Nullable final RecyclerView recyclerView, @NonNull final View itemView) {
        if (recyclerView == null || isAccessibilityTouchExploring()) {
            return;
        }

        // The offset moves the item's left edge to where a centered item would start, plus half of
        // any width the parent has beyond the list. For a list 1000 wide in a parent 1000 wide, an
        // item 200 wide at left 700 gives 700 - 400 + 0 = 300, which places it at 400 to 600.
        final int rvFullWidth = recyclerView.getWidth();
        final int rvVisibleWidth = itemView.getWidth();
        final int itemViewLeftPosition = itemView.getLeft();
        final ViewGroup customerListFrameView = (ViewGroup) recyclerView.getParent();
        final double dilateLeftOffset = customerListFrameView != null ? (customerListFrameView.getWidth() - rvFullWidth) * 0.5 : 0.0;
        final int offset = (int) (itemViewLeftPosition - (rvFullWidth - rvVisibleWidth) * 0.5 + dilateLeftOffset);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollBy(offset, 0);
            }
        });
    }

    private static boolean isAccessibilityTouchExploring() {
        return accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled();
    }

    public static void scrollToPositionWithRetry(@NonNull final RecyclerView recyclerView, final int index) {
        if (recyclerView == null || isAccessibilityTouchExploring()) {
            return;
        }

        // With maxAttempts 1, the runnable runs twice at most: the first time, and once more after
        // scrollToPosition has had a message's time to lay the item out.
        mainHandler.post(new ScrollRetryRunnable(recyclerView, index, 1) {
            @Override
            void attempt(RecyclerView recyclerView, int position) {
                final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);

                if (holder != null) {
                    centerItemView(recyclerView, holder.itemView);
                } else {
                    recyclerView.stopScroll();
                    recyclerView.scrollToPosition(position);
                    scheduleRetry();
                }
            }
        });
    }

    private static abstract class ScrollRetryRunnable implements Runnable {
        /**
         * Held weakly so a queued retry does not keep a detached list alive; a cleared reference
         * fails isValidPosition, and the attempt is skipped.
         */
        private final Reference<RecyclerView> viewRef;
        private final int position;
        private final int maxAttempts;
        private int attempts;

        ScrollRetryRunnable(RecyclerView recyclerView, int index, int maxAttempts) {
            this.viewRef = new WeakReference<>(recyclerView);
            this.position = index;
            this.maxAttempts = maxAttempts;
        }

        private static boolean isValidPosition(@Nullable RecyclerView recyclerView, int index) {
            if (recyclerView == null) {
                return false;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            return adapter != null && 0 <= index && index < adapter.getItemCount();
        }

        /**
         * attempts is incremented before each attempt, so with maxAttempts m the runnable attempts
         * at most m + 1 times.
         */
        private boolean isExhausted() {
            return attempts > maxAttempts;
        }

        @Override
        public final void run() {
            if (isExhausted()) {
                return;
            }

            ++attempts;

            RecyclerView recyclerView = viewRef.get();
            final int index = position;
            // Skips positions outside the adapter's current range, which covers an adapter that
            // shrank while the retry waited.
            if (isValidPosition(recyclerView, index)) {
                attempt(recyclerView, index);
            }
        }

        final void scheduleRetry() {
            if (isExhausted()) {
                return;
            }

            mainHandler.post(this);
        }

        abstract void attempt(RecyclerView recyclerView, int index);
    }
}
