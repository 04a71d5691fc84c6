/*
 * Drives one slider panel of a layout: a seek bar with an optional title, a progress readout and a
 * tap-to-zero label, plus a centred two-way fill that is drawn from code. Programmatic progress
 * changes reach onProgressApplied at once. Drag changes are queued as a PendingChange and flushed
 * from a task posted on the seek bar, so a burst of drag events collapses into one application of
 * the newest value. Flushing waits while BeautifierManager reports pending tasks, and a
 * StatusListener registered with StatusManager retries when the curView buffer is ready. A state
 * machine (IDLE, TRACKING, PENDING_STOP_TRACKING_EVENT) applies the value held at touch release
 * after the drag ends.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ColorResourceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ProgressConverter;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.DimensionUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import w.HalfColorDrawable;
import w.ReverseClipDrawable;

public class SeekBarUnit {
    private final SeekBar seekBar;
    private final TextView titleText;
    private final TextView progressText;
    private final TextView zeroText;
    /**
     * Flags that hide the unit whatever visibility setVisibility requested; because this is a set,
     * adding a flag twice has no extra effect.
     */
    private final Set<Flag> flags = new HashSet<>();
    /**
     * Fixed in the constructor from whether the readout view exists, so both readout helpers test
     * this instead of the view.
     */
    private boolean hasProgressText;
    /**
     * Newest drag or zero-tap value not yet applied; flushPendingChange sets it back to null once
     * it has applied it.
     */
    private PendingChange pendingChange;
    /**
     * Last value produced during the current drag, reset to null when a drag starts;
     * onStopTrackingTouch reads null as a drag that changed nothing.
     */
    private PendingChange pendingTouchChange;
    /**
     * Visibility last requested by the caller, kept so it can be restored once no hiding flag
     * remains.
     */
    private int visibility;
    /**
     * Gets apply when a changed drag ends or zero is tapped, and revert when the unit is idle with
     * nothing pending; never null, because setListener swaps null for NO_OP.
     */
    @Deprecated
    private ActivityTask listener = DirtyWorkUnitFactory.NO_OP;
    private State state = State.IDLE;
    /**
     * Single reusable posted task; its scheduled flag keeps at most one post outstanding.
     */
    private final PendingRefresh refreshTask = new PendingRefresh();
    /**
     * Holds this unit only weakly, so registering with the StatusManager singleton does not keep
     * the unit alive.
     */
    private final StatusListener statusListener = new StatusListener(this);
    protected final View view;

    /**
     * The bar reports a changed value to the change listener with fromUser false, which applies it
     * immediately rather than queueing it.
     */
    public final void setProgress(int value) {
        seekBar.setProgress(value);
        updateProgressText(value);
    }

    public final int getProgress() {
        return seekBar.getProgress();
    }

    public final void setTitle(int resId) {
        if (titleText != null) {
            titleText.setText(resId);
        }
    }

    public final boolean isTracking() {
        return state == State.TRACKING;
    }

    public final void setEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
    }

    public final void setVisibility(int visibility) {
        this.visibility = visibility;
        updateVisibility();
    }

    /**
     * INVISIBLE rather than GONE, so a hidden unit still takes its layout space.
     */
    private void updateVisibility() {
        if (flags.contains(Flag.MODE_COLOR_PICKER) || flags.contains(Flag.MODE_FORCE_HIDE)) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(visibility);
        }
    }

    /**
     * Finds the unit root by unitId and its children inside that root, except the progress
     * readout, which is looked up in the outer view. The title, readout and zero label may be
     * absent. The bar's context must implement ClickListenerFactory.Provider, because the change
     * listener is registered through its factory.
     */
    protected SeekBarUnit(View activity, int unitId) {
        this.view = activity.findViewById(unitId);
        visibility = view.getVisibility();
        seekBar = (SeekBar) view.findViewById(R.id.unitSeekBar);
        titleText = (TextView) view.findViewById(R.id.seekbarTitleText);
        progressText = (TextView) activity.findViewById(R.id.seekbarProgressText);
        zeroText = (TextView) view.findViewById(R.id.bidirectionalZeroText);
        hasProgressText = progressText != null;
        this.seekBar.setProgressDrawable(Globals.getInstance().getResources().getDrawable(R.drawable.layer_list_slider_vertical));
        (((ClickListenerFactory.Provider)seekBar.getContext())).getClickListenerFactory().setOnSeekBarChangeListener(this.seekBar, new SeekBar.OnSeekBarChangeListener() {
            // Programmatic changes skip the queue and are applied at once; the assert records that
            // they are not expected mid-drag. User changes overwrite both pending fields, so a
            // fast drag posts one flush, and that flush applies only the newest value.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressText(progress);
                if (!fromUser) {
                    assert state != State.TRACKING;
                    applyProgress(progress, false);
                    return;
                }
                pendingTouchChange = pendingChange = new PendingChange(progress, true);
                refreshTask.schedule();
            }

            // Clears pendingTouchChange so the release can tell whether this drag moved the bar.
            // Starts listening for buffer updates so that a flush blocked by the lock is retried.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updateProgressText(seekBar.getProgress());
                setProgressTextVisibility(View.VISIBLE);
                state = State.TRACKING;
                pendingTouchChange = null;
                statusListener.register();
            }

            // With no change during the drag, the unit goes straight back to IDLE. Otherwise apply
            // runs and a flush is tried. If the lock blocks the flush, the state stays
            // PENDING_STOP_TRACKING_EVENT until a later buffer callback applies the final value.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.INTENSITY).send();
                setProgressTextVisibility(View.INVISIBLE);
                if (pendingTouchChange == null) {
                    state = State.IDLE;
                    return;
                }
                state = State.PENDING_STOP_TRACKING_EVENT;
                listener.apply();
                flushPendingChange();
            }
        });
    }

    public final void addFlag(Flag flag) {
        flags.add(flag);
        updateVisibility();
    }

    public final void removeFlag(Flag flag) {
        flags.remove(flag);
        updateVisibility();
    }

    @Deprecated
    public final void setListener(ActivityTask listener) {
        if (listener == null) {
            listener = DirtyWorkUnitFactory.NO_OP;
        }
        this.listener = listener;
    }

    /**
     * Runs on each curView buffer update. If nothing was applied but a change is still pending,
     * the lock still holds, so another flush is posted. With nothing pending and the drag over,
     * revert runs and the observer is removed, which ends the cycle started by a drag or a zero
     * tap.
     */
    private void refreshIfIdle() {
        if (!flushPendingChange()) {
            if (pendingChange != null) {
                refreshTask.schedule();
            } else if (state == State.IDLE) {
                listener.revert();
                statusListener.unregister();
            }
        }
    }

    /**
     * Returns true only when a change was applied. After a release it first goes back to IDLE and
     * takes the final drag value as the pending change, so that value is applied with uiTouch
     * false. Example: drag to 40 and release while locked; once unlocked, the flush applies 40 and
     * clears both pending fields.
     */
    private boolean flushPendingChange() {
        if (isLocked()) {
            return false;
        }
        if (state == State.PENDING_STOP_TRACKING_EVENT) {
            state = State.IDLE;
            pendingChange = pendingTouchChange;
            pendingTouchChange = null;
        }
        if (pendingChange == null) {
            return false;
        }
        applyProgress(pendingChange.progress, pendingChange.fromUser);
        pendingChange = null;
        return true;
    }

    /**
     * uiTouch is true only while a drag is in progress, which lets subclasses tell intermediate
     * values from the final one.
     */
    private void applyProgress(int progress, boolean fromUser) {
        onProgressApplied(progress, fromUser, isTracking());
    }

    /**
     * Hook for subclasses to act on an applied value; the base does nothing.
     */
    protected void onProgressApplied(int progress, boolean fromUser, boolean uiTouch) {

    }

    /**
     * Flushes wait while the beautifier still has queued tasks; subclasses may supply a different
     * lock.
     */
    protected boolean isLocked() {
        return BeautifierManager.getInstance().hasPendingTasks();
    }

    protected void updateProgressText(int progress) {
        if (hasProgressText) {
            progressText.setText(String.valueOf(progress));
        }
    }

    private void setProgressTextVisibility(int visibility) {
        if (hasProgressText) {
            progressText.setVisibility(visibility);
        }
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setZeroTextColor(int color) {
        if (zeroText != null) {
            zeroText.setTextColor(color);
        }
    }

    /**
     * Needs the zero label in the layout. A tap sets the progress that matches value 0, which is
     * applied at once as a programmatic change. The tap then queues the same value as a user
     * change and calls apply, so it follows the same flush and revert cycle as a drag. The method
     * also recolours the bar.
     */
    public void initZeroText(int color) {
        zeroText.setVisibility(View.VISIBLE);
        zeroText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = ProgressConverter.toProgress(0);
                setProgress(progress);
                statusListener.register();
                listener.apply();
                pendingTouchChange = pendingChange = new PendingChange(progress, true);
                refreshTask.schedule();
            }
        });
        setupProgressDrawable(seekBar, color);
    }

    /**
     * The bar's current progress drawable must be a LayerDrawable with progress and background
     * layers. The progress layer becomes the two-way fill with a centred t5dp dot on top, and the
     * background becomes a thin line in the given colour.
     */
    public static void setupProgressDrawable(SeekBar seekBar, int color) {
        int dotSize = DimensionUtils.getDimensionPixelSize(R.dimen.t5dp);
        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{
                createProgressDrawable(),
                createDotDrawable(dotSize, dotSize, color)});
        LayerDrawable orig = (LayerDrawable) seekBar.getProgressDrawable();
        orig.setDrawableByLayerId(android.R.id.progress, progressDrawable);
        orig.setDrawableByLayerId(android.R.id.background, createIndicator(color));
        seekBar.setProgressDrawable(orig);
        // Changing the max back and forth makes the bar apply the new layers
        seekBar.setMax(seekBar.getMax() + 1);
        seekBar.setMax(seekBar.getMax() - 1);
    }

    /**
     * Keeps the full width but is t2dp tall and centred vertically: with bounds from top 0 to
     * bottom 40 and a height of 4, it is drawn from 18 to 22.
     */
    private static Drawable createIndicator(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new RectShape()) {
            private final int height;

            {
                this.height = DimensionUtils.getDimensionPixelSize(R.dimen.t2dp);
            }

            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                int sum = top + bottom;
                super.setBounds(left, (sum - getIntrinsicHeight()) / 2, right, (getIntrinsicHeight() + sum) / 2);
            }

            @Override
            public int getIntrinsicWidth() {
                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return this.height;
            }
        };
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * Uses the same vertical centring as the indicator. ProgressBar sets the level to progress
     * times 10000 over max, so with max 100 a progress of 30 gives level 3000 and the reverse
     * clip, while 70 gives level 7000 and the normal clip.
     */
    private static LevelListDrawable createProgressDrawable() {
        LevelListDrawable progressDrawable = new LevelListDrawable() {
            private final int height;

            {
                this.height = DimensionUtils.getDimensionPixelSize(R.dimen.t2dp);
            }

            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                int sum = top + bottom;
                super.setBounds(left, (sum - getIntrinsicHeight()) / 2, right, (getIntrinsicHeight() + sum) / 2);
            }

            @Override
            public int getIntrinsicWidth() {
                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return this.height;
            }
        };

        // Below the midpoint the fill grows left from the centre, above it right from the centre
        progressDrawable.addLevel(0, 5000, new ReverseClipDrawable(new HalfColorDrawable(ColorResourceHelper.getColor(R.color.seek_bar_progress), HalfColorDrawable.Align.LEFT), ReverseClipDrawable.Orientation.HORIZONTAL));
        progressDrawable.addLevel(5001, 10000, new ClipDrawable(new HalfColorDrawable(ColorResourceHelper.getColor(R.color.seek_bar_progress), HalfColorDrawable.Align.RIGHT), Gravity.LEFT, ClipDrawable.HORIZONTAL));
        return progressDrawable;
    }

    /**
     * Centres a fixed-size oval in its bounds: a 10 by 10 dot in bounds 0,0,100,40 lands at
     * 45,15,55,25.
     */
    private static Drawable createDotDrawable(final int width, final int height, int color) {
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape()) {
            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                int tt = ((right - left) - getIntrinsicWidth()) / 2;
                int ty = ((bottom - top) - getIntrinsicHeight()) / 2;
                int dl = left + tt;
                super.setBounds(dl, top + ty, getIntrinsicWidth() + dl, (ty + top) + getIntrinsicHeight());
            }

            @Override
            public int getIntrinsicWidth() {
                return width;
            }

            @Override
            public int getIntrinsicHeight() {
                return height;
            }
        };
        shapeDrawable.getPaint().setColor(color);
        return shapeDrawable;
    }

    /**
     * Binds to seek_bar_unit_1; the next two subclasses do the same for units 2 and 3.
     */
    public static class FirstSeekBarUnit extends SeekBarUnit {
        public FirstSeekBarUnit(View activity) {
            super(activity, R.id.seek_bar_unit_1);
        }
    }

    public static class SecondSeekBarUnit extends SeekBarUnit {
        public SecondSeekBarUnit(View activity) {
            super(activity, R.id.seek_bar_unit_2);
        }
    }

    public static class ThirdSeekBarUnit extends SeekBarUnit {
        public ThirdSeekBarUnit(View activity) {
            super(activity, R.id.seek_bar_unit_3);
        }
    }

    /**
     * Field initializers run after the super constructor, so view is already set when the two
     * titles are found; both titles must exist in the layout.
     */
    public static class DualTitleSeekBarUnit extends SeekBarUnit {
        private final TextView firstTitle = ((TextView) this.view.findViewById(R.id.firstTitle));
        private final TextView secondTitle = ((TextView) this.view.findViewById(R.id.secondTitle));

        public DualTitleSeekBarUnit(View activity, int unitId, int color) {
            super(activity, unitId);
            this.firstTitle.setTextColor(color);
            this.secondTitle.setTextColor(color);
        }

        public void setTitles(String firstTitle, String secondTitle) {
            this.firstTitle.setText(firstTitle);
            this.secondTitle.setText(secondTitle);
        }

        public final void setContentDescriptions(String firstTitle, String secondTitle) {
            this.firstTitle.setContentDescription(firstTitle);
            this.secondTitle.setContentDescription(secondTitle);
        }
    }

    @Deprecated
    public static class LooksSeekBarUnit extends SeekBarUnit {
        public LooksSeekBarUnit(View activity) {
            super(activity, R.id.seek_bar_unit_looks);
        }
    }

    /**
     * Either flag hides the unit through updateVisibility.
     */
    public enum Flag {
        MODE_COLOR_PICKER,
        MODE_FORCE_HIDE
    }

    /**
     * Immutable snapshot of one value waiting to be applied, with the fromUser flag it was
     * produced with.
     */
    private static class PendingChange {
        private final boolean fromUser;
        private final int progress;

        private PendingChange(int progress, boolean fromUser) {
            this.progress = progress;
            this.fromUser = fromUser;
        }
    }

    private class PendingRefresh implements Runnable {
        private boolean scheduled;

        private PendingRefresh() {
        }

        private void schedule() {
            if (!this.scheduled) {
                SeekBarUnit.this.seekBar.post(this);
                this.scheduled = true;
            }
        }

        /**
         * The flag is cleared even when the lock blocked the flush, so the next change or buffer
         * callback can post again.
         */
        @Override
        public void run() {
            SeekBarUnit.this.flushPendingChange();
            this.scheduled = false;
        }
    }

    private static class StatusListener implements StatusManager.BufferObserver {
        private final WeakReference<SeekBarUnit> unitRef;

        /**
         * If the unit has been collected, the observer removes itself; only the curView buffer
         * triggers a retry.
         */
        @Override
        public void onBufferReady(ImageLoader.BufferName bufferName) {
            SeekBarUnit unit = (SeekBarUnit) this.unitRef.get();
            if (unit == null) {
                unregister();
            } else if (bufferName == ImageLoader.BufferName.curView) {
                unit.refreshIfIdle();
            }
        }

        void register() {
            StatusManager.getInstance().addBufferObserver(this);
        }

        void unregister() {
            StatusManager.getInstance().removeBufferObserver(this);
        }

        private StatusListener(SeekBarUnit unit) {
            this.unitRef = new WeakReference(unit);
        }
    }

    /**
     * PENDING_STOP_TRACKING_EVENT means a drag that changed the value has ended but its final
     * value is not yet applied.
     */
    private enum State {
        IDLE,
        TRACKING,
        PENDING_STOP_TRACKING_EVENT
    }
}
