/* Stand-in for FlexibleAdapter 5 (eu.davidea): the served build of the library needs androidx,
 * while this app runs on the support library's RecyclerView. Item animator whose remove and add
 * animations come from overridable hooks (prepare, then animate with an index that gives the order
 * of execution); moves slide and changes cross-fade. By default removed rows fade out. */
package eu.davidea.flexibleadapter.common;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlexibleItemAnimator extends SimpleItemAnimator {

    protected Interpolator mInterpolator = new LinearInterpolator();

    private final List<ViewHolder> pendingRemovals = new ArrayList<>();
    private final List<ViewHolder> pendingAdditions = new ArrayList<>();
    private final List<Move> pendingMoves = new ArrayList<>();
    private final List<Change> pendingChanges = new ArrayList<>();
    private final List<ViewHolder> running = new ArrayList<>();
    private final List<Runnable> scheduled = new ArrayList<>();

    private static final class Move {
        final ViewHolder holder;
        final int fromX;
        final int fromY;
        final int toX;
        final int toY;

        Move(ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            this.holder = holder;
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    private static final class Change {
        final ViewHolder oldHolder;
        final ViewHolder newHolder;
        final int deltaX;
        final int deltaY;

        Change(ViewHolder oldHolder, ViewHolder newHolder, int deltaX, int deltaY) {
            this.oldHolder = oldHolder;
            this.newHolder = newHolder;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
        }
    }

    public FlexibleItemAnimator() {
        super();
        setSupportsChangeAnimations(true);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.mInterpolator = interpolator;
    }

    /* REMOVE */

    /**
     * Prepares the row for its remove animation.
     *
     * @return true to run the animation later in {@link #runPendingAnimations()}
     */
    protected boolean preAnimateRemoveImpl(ViewHolder holder) {
        return true;
    }

    /**
     * Runs the remove animation; it must end through a {@link DefaultRemoveVpaListener}.
     *
     * @param index the order of execution among the removed rows
     */
    protected void animateRemoveImpl(ViewHolder holder, int index) {
        ViewCompat.animate(holder.itemView)
                .alpha(0f)
                .setDuration(getRemoveDuration())
                .setInterpolator(mInterpolator)
                .setListener(new DefaultRemoveVpaListener(holder))
                .start();
    }

    @Override
    public final boolean animateRemove(ViewHolder holder) {
        // View holders are never asked for their own animations in this stub. The library lets a
        // holder that implements AnimatedViewHolder prepare and run its own add and remove
        // animations, falling back to these hooks otherwise.
        endAnimation(holder);
        clear(holder.itemView);
        if (preAnimateRemoveImpl(holder)) {
            pendingRemovals.add(holder);
            return true;
        }
        dispatchRemoveFinished(holder);
        return false;
    }

    /* ADD */

    /**
     * Prepares the row for its add animation (for instance sets its start scale or alpha).
     *
     * @return true to run the animation later in {@link #runPendingAnimations()}
     */
    protected boolean preAnimateAddImpl(ViewHolder holder) {
        return true;
    }

    /**
     * Runs the add animation; it must end through a {@link DefaultAddVpaListener}.
     *
     * @param index the order of execution among the added rows
     */
    protected void animateAddImpl(ViewHolder holder, int index) {
        ViewCompat.animate(holder.itemView)
                .alpha(1f)
                .setDuration(getAddDuration())
                .setInterpolator(mInterpolator)
                .setListener(new DefaultAddVpaListener(holder))
                .start();
    }

    @Override
    public final boolean animateAdd(ViewHolder holder) {
        endAnimation(holder);
        clear(holder.itemView);
        if (preAnimateAddImpl(holder)) {
            pendingAdditions.add(holder);
            return true;
        }
        dispatchAddFinished(holder);
        return false;
    }

    /* MOVE */

    @Override
    public final boolean animateMove(ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        fromX += (int) view.getTranslationX();
        fromY += (int) view.getTranslationY();
        endAnimation(holder);
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        if (deltaX == 0 && deltaY == 0) {
            dispatchMoveFinished(holder);
            return false;
        }
        view.setTranslationX(-deltaX);
        view.setTranslationY(-deltaY);
        pendingMoves.add(new Move(holder, fromX, fromY, toX, toY));
        return true;
    }

    private void runMove(final Move move) {
        final View view = move.holder.itemView;
        running.add(move.holder);
        final ViewPropertyAnimatorCompat animation = ViewCompat.animate(view);
        animation.translationX(0f).translationY(0f).setDuration(getMoveDuration())
                .setListener(new ListenerAdapter() {
                    @Override
                    public void onAnimationStart(View v) {
                        dispatchMoveStarting(move.holder);
                    }

                    @Override
                    public void onAnimationCancel(View v) {
                        v.setTranslationX(0f);
                        v.setTranslationY(0f);
                    }

                    @Override
                    public void onAnimationEnd(View v) {
                        animation.setListener(null);
                        dispatchMoveFinished(move.holder);
                        running.remove(move.holder);
                        dispatchFinishedWhenDone();
                    }
                }).start();
    }

    /* CHANGE */

    @Override
    public boolean animateChange(ViewHolder oldHolder, ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
        if (oldHolder == newHolder) {
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        }
        float translationX = oldHolder.itemView.getTranslationX();
        float translationY = oldHolder.itemView.getTranslationY();
        float alpha = oldHolder.itemView.getAlpha();
        endAnimation(oldHolder);
        oldHolder.itemView.setTranslationX(translationX);
        oldHolder.itemView.setTranslationY(translationY);
        oldHolder.itemView.setAlpha(alpha);
        int deltaX = (int) (toX - fromX - translationX);
        int deltaY = (int) (toY - fromY - translationY);
        if (newHolder != null) {
            endAnimation(newHolder);
            newHolder.itemView.setTranslationX(-deltaX);
            newHolder.itemView.setTranslationY(-deltaY);
            newHolder.itemView.setAlpha(0f);
        }
        pendingChanges.add(new Change(oldHolder, newHolder, deltaX, deltaY));
        return true;
    }

    private void runChange(final Change change) {
        if (change.oldHolder != null) {
            final ViewHolder holder = change.oldHolder;
            running.add(holder);
            final ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
            animation.translationX(change.deltaX).translationY(change.deltaY).alpha(0f)
                    .setDuration(getChangeDuration())
                    .setListener(new ListenerAdapter() {
                        @Override
                        public void onAnimationStart(View v) {
                            dispatchChangeStarting(holder, true);
                        }

                        @Override
                        public void onAnimationEnd(View v) {
                            animation.setListener(null);
                            clear(v);
                            dispatchChangeFinished(holder, true);
                            running.remove(holder);
                            dispatchFinishedWhenDone();
                        }
                    }).start();
        }
        if (change.newHolder != null) {
            final ViewHolder holder = change.newHolder;
            running.add(holder);
            final ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
            animation.translationX(0f).translationY(0f).alpha(1f)
                    .setDuration(getChangeDuration())
                    .setListener(new ListenerAdapter() {
                        @Override
                        public void onAnimationStart(View v) {
                            dispatchChangeStarting(holder, false);
                        }

                        @Override
                        public void onAnimationEnd(View v) {
                            animation.setListener(null);
                            clear(v);
                            dispatchChangeFinished(holder, false);
                            running.remove(holder);
                            dispatchFinishedWhenDone();
                        }
                    }).start();
        }
    }

    /* RUN */

    @Override
    public final void runPendingAnimations() {
        final boolean removals = !pendingRemovals.isEmpty();
        final boolean moves = !pendingMoves.isEmpty();
        final boolean changes = !pendingChanges.isEmpty();
        final boolean additions = !pendingAdditions.isEmpty();
        if (!removals && !moves && !changes && !additions) {
            return;
        }
        // Removals start at once, the last removed row first.
        List<ViewHolder> removed = new ArrayList<>(pendingRemovals);
        pendingRemovals.clear();
        Collections.reverse(removed);
        int index = 0;
        for (ViewHolder holder : removed) {
            running.add(holder);
            animateRemoveImpl(holder, index++);
        }
        long removeDelay = removals ? getRemoveDuration() : 0L;

        final List<Move> moved = new ArrayList<>(pendingMoves);
        pendingMoves.clear();
        final List<Change> changed = new ArrayList<>(pendingChanges);
        pendingChanges.clear();
        if (!moved.isEmpty() || !changed.isEmpty()) {
            // Moved and changed rows are held until the removals are done.
            for (Move move : moved) {
                running.add(move.holder);
            }
            for (Change change : changed) {
                if (change.oldHolder != null) {
                    running.add(change.oldHolder);
                }
                if (change.newHolder != null) {
                    running.add(change.newHolder);
                }
            }
            Runnable mover = new Runnable() {
                @Override
                public void run() {
                    scheduled.remove(this);
                    for (Move move : moved) {
                        running.remove(move.holder);
                        runMove(move);
                    }
                    for (Change change : changed) {
                        running.remove(change.oldHolder);
                        running.remove(change.newHolder);
                        runChange(change);
                    }
                }
            };
            schedule(moved.isEmpty() ? changed.get(0).oldHolder.itemView : moved.get(0).holder.itemView, mover, removeDelay);
        }

        if (additions) {
            // Additions run in layout order once removals, moves and changes are over.
            final List<ViewHolder> added = new ArrayList<>(pendingAdditions);
            pendingAdditions.clear();
            Collections.sort(added, (first, second) -> first.getLayoutPosition() - second.getLayoutPosition());
            running.addAll(added);
            Runnable adder = new Runnable() {
                @Override
                public void run() {
                    scheduled.remove(this);
                    int order = 0;
                    for (ViewHolder holder : added) {
                        animateAddImpl(holder, order++);
                    }
                }
            };
            long delay = removeDelay + Math.max(moves ? getMoveDuration() : 0L, changes ? getChangeDuration() : 0L);
            schedule(added.get(0).itemView, adder, delay);
        }
    }

    private void schedule(View view, Runnable runnable, long delay) {
        if (delay <= 0L) {
            runnable.run();
        } else {
            scheduled.add(runnable);
            ViewCompat.postOnAnimationDelayed(view, runnable, delay);
        }
    }

    /* END */

    @Override
    public void endAnimation(ViewHolder holder) {
        View view = holder.itemView;
        ViewCompat.animate(view).cancel();
        for (int i = pendingMoves.size() - 1; i >= 0; i--) {
            if (pendingMoves.get(i).holder == holder) {
                view.setTranslationX(0f);
                view.setTranslationY(0f);
                dispatchMoveFinished(holder);
                pendingMoves.remove(i);
            }
        }
        for (int i = pendingChanges.size() - 1; i >= 0; i--) {
            Change change = pendingChanges.get(i);
            if (change.oldHolder == holder || change.newHolder == holder) {
                clear(view);
                dispatchChangeFinished(holder, change.oldHolder == holder);
                pendingChanges.remove(i);
            }
        }
        if (pendingRemovals.remove(holder)) {
            clear(view);
            dispatchRemoveFinished(holder);
        }
        if (pendingAdditions.remove(holder)) {
            clear(view);
            dispatchAddFinished(holder);
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        for (Move move : pendingMoves) {
            move.holder.itemView.setTranslationX(0f);
            move.holder.itemView.setTranslationY(0f);
            dispatchMoveFinished(move.holder);
        }
        pendingMoves.clear();
        for (ViewHolder holder : pendingRemovals) {
            clear(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        pendingRemovals.clear();
        for (ViewHolder holder : pendingAdditions) {
            clear(holder.itemView);
            dispatchAddFinished(holder);
        }
        pendingAdditions.clear();
        for (Change change : pendingChanges) {
            if (change.oldHolder != null) {
                clear(change.oldHolder.itemView);
                dispatchChangeFinished(change.oldHolder, true);
            }
            if (change.newHolder != null) {
                clear(change.newHolder.itemView);
                dispatchChangeFinished(change.newHolder, false);
            }
        }
        pendingChanges.clear();
        for (Runnable runnable : new ArrayList<>(scheduled)) {
            runnable.run();
        }
        for (ViewHolder holder : new ArrayList<>(running)) {
            ViewCompat.animate(holder.itemView).cancel();
        }
        running.clear();
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty() || !pendingMoves.isEmpty()
                || !pendingChanges.isEmpty() || !running.isEmpty() || !scheduled.isEmpty();
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    private static void clear(View view) {
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setRotation(0f);
        view.setRotationX(0f);
        view.setRotationY(0f);
        view.setPivotX(view.getMeasuredWidth() / 2f);
        view.setPivotY(view.getMeasuredHeight() / 2f);
        view.animate().setInterpolator(null).setStartDelay(0);
    }

    private static class ListenerAdapter implements ViewPropertyAnimatorListener {
        @Override
        public void onAnimationStart(View view) {
        }

        @Override
        public void onAnimationEnd(View view) {
        }

        @Override
        public void onAnimationCancel(View view) {
        }
    }

    /** Ends the add animation of a row: reports it started and finished to the RecyclerView. */
    protected class DefaultAddVpaListener extends ListenerAdapter {
        private final ViewHolder holder;

        public DefaultAddVpaListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchAddStarting(holder);
        }

        @Override
        public void onAnimationCancel(View view) {
            clear(view);
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
            clear(view);
            dispatchAddFinished(holder);
            running.remove(holder);
            dispatchFinishedWhenDone();
        }
    }

    /** Ends the remove animation of a row: reports it started and finished to the RecyclerView. */
    protected class DefaultRemoveVpaListener extends ListenerAdapter {
        private final ViewHolder holder;

        public DefaultRemoveVpaListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchRemoveStarting(holder);
        }

        @Override
        public void onAnimationCancel(View view) {
            clear(view);
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
            clear(view);
            dispatchRemoveFinished(holder);
            running.remove(holder);
            dispatchFinishedWhenDone();
        }
    }
}
