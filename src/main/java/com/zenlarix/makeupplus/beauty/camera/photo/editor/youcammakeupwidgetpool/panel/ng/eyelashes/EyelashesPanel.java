/*
 * Base for one eyelash sub-panel. It finds its container by id, turns off item animation on that
 * container's grid, and builds a SkuUnit2 limited to one item subtype and tied to the owner's
 * intensity seek bar. A SkuUnit session is built over that unit's panel. When the SKU series
 * changes, the owner's panel is cleared before the subclass hook onSkuSelected runs. The fetch
 * methods run their queries on an AsyncLoader and hand the result or failure through a
 * SettableFuture. The other methods forward selection, panel visibility and change state to the
 * SkuUnit2.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.utility.AsyncLoader;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import javax.annotation.Nonnull;

abstract class EyelashesPanel {
    protected final RecyclerView recyclerView;
    private final View container;

    @Nonnull
    private final EyelashesPanel2 owner;
    @Nonnull
    private final SkuUnit2 skuManager;

    @Nonnull
    private final SkuUnit skuSession;

    /**
     * finder must contain a view with id job that itself holds R.id.itemGridView; otherwise a
     * lookup yields null and the constructor throws a NullPointerException.
     */
    protected EyelashesPanel(@Nonnull EyelashesPanel2 owner, View finder, @IdRes int job, @Nonnull ItemSubType type, boolean enabled) {
        this.owner = owner;
        container = finder.findViewById(job);
        recyclerView = (RecyclerView) container.findViewById(R.id.itemGridView);
        // A null animator means item changes in the grid are applied without change animations.
        recyclerView.setItemAnimator(null);
        final EyelashesPanel self = this;
        // Restricts the unit to the single given subtype, routes series changes to onSkuUpdated
        // and binds seek bar slot 0 to the owner's intensity bar.
        SkuUnit2.Builder builder = new SkuUnit2.Builder(owner, container)
                .setSubTypes(new ItemSubType[]{type})
                .setSeriesChangeListener(
                        (unit, metadata, updated, listener) -> self.onSkuUpdated(unit, metadata, updated, listener))
                .setSeekBar(0, owner.getIntensitySeekBar());
        // Only a disabled sub-panel calls disableForceShow on the builder.
        if (!enabled) {
            builder.disableForceShow();
        }
        skuManager = builder.build();
        // Must follow build(), since the session wraps the panel of the finished skuManager.
        skuSession = new SkuUnit(skuManager.getPanel());
    }

    /**
     * Clears the owner's panel before passing the updated flag and the change callback on to the
     * subclass.
     */
    private void onSkuUpdated(@Nonnull SkuUnit2 unit, @Nonnull SkuMetadata metadata, boolean updated, @Nonnull SkuUnit2.ChangeCallback listener) {
        owner.clearPanel();
        onSkuSelected(updated, listener);
    }

    @Nonnull
    protected final EyelashesPanel2 getOwner() {
        return owner;
    }

    @Nonnull
    protected final SkuUnit getSkuSession() {
        return skuSession;
    }

    protected abstract boolean isApplicable();

    protected final boolean isLoaded() {
        return skuManager.isBuiltin();
    }

    /**
     * Subclass hook, called on every series change after the owner's panel has been cleared.
     */
    protected abstract void onSkuSelected(boolean enable, @Nonnull SkuUnit2.ChangeCallback listener);

    @Nonnull
    final ListenableFuture<List<SkuUnit2.PatternHolder>> fetchPatterns() {
        final SettableFuture<List<SkuUnit2.PatternHolder>> future = SettableFuture.create();
        new AsyncLoader<Void, Void, List<SkuUnit2.PatternHolder>>() {
            @Nonnull
            @Override
            protected List<SkuUnit2.PatternHolder> doInBackground(Void... params) {
                return EyelashesPanel.this.skuManager.getPatterns();
            }
        }.execute(new AsyncLoader.AsyncLoaderCallback<List<SkuUnit2.PatternHolder>>() {
            @Override
            public void onSuccess(@Nonnull AsyncLoader<?, ?, List<SkuUnit2.PatternHolder>> asyncLoader, List<SkuUnit2.PatternHolder> patterns) {
                future.set(patterns);
            }

            @Override
            public void onFailure(@Nonnull AsyncLoader<?, ?, List<SkuUnit2.PatternHolder>> asyncLoader, @Nonnull Throwable throwable) {
                future.setException(throwable);
            }
        }, new Void[0]);
        return future;
    }

    @Nonnull
    final ListenableFuture<List<SkuUnit2.PaletteHolder>> fetchPalettes() {
        final SettableFuture<List<SkuUnit2.PaletteHolder>> future = SettableFuture.create();
        new AsyncLoader<Void, Void, List<SkuUnit2.PaletteHolder>>() {
            @Nonnull
            @Override
            protected List<SkuUnit2.PaletteHolder> doInBackground(Void... params) {
                return EyelashesPanel.this.skuManager.getPalettes();
            }
        }.execute(new AsyncLoader.AsyncLoaderCallback<List<SkuUnit2.PaletteHolder>>() {
            @Override
            public void onSuccess(@Nonnull AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> asyncLoader, List<SkuUnit2.PaletteHolder> palettes) {
                future.set(palettes);
            }

            @Override
            public void onFailure(@Nonnull AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> asyncLoader, @Nonnull Throwable throwable) {
                future.setException(throwable);
            }
        }, new Void[0]);
        return future;
    }

    @Nonnull
    static ListenableFuture<List<YMKPrimitiveData.ColorValue>> fetchPatternsFor(@Nonnull YMKPrimitiveData.ProductDataItem item) {
        final SettableFuture<List<YMKPrimitiveData.ColorValue>> future = SettableFuture.create();
        new AsyncLoader<Void, Void, List<YMKPrimitiveData.ColorValue>>() {
            @Nonnull
            @Override
            protected List<YMKPrimitiveData.ColorValue> doInBackground(Void... voids) {
                return PanelDataCenter.queryColors(item);
            }
        }.execute(new AsyncLoader.AsyncLoaderCallback<List<YMKPrimitiveData.ColorValue>>() {
            @Override
            public void onSuccess(@Nonnull AsyncLoader<?, ?, List<YMKPrimitiveData.ColorValue>> asyncLoader, List<YMKPrimitiveData.ColorValue> colors) {
                future.set(colors);
            }

            @Override
            public void onFailure(@Nonnull AsyncLoader<?, ?, List<YMKPrimitiveData.ColorValue>> asyncLoader, @Nonnull Throwable throwable) {
                future.setException(throwable);
            }
        }, new Void[0]);
        return future;
    }

    public final @Nonnull SkuUnit2 getSkuManager() {
        return skuManager;
    }

    public final void setPattern(@Nonnull SkuUnit2.PatternHolder pattern) {
        skuManager.setPattern(pattern);
    }

    public final void setPalette(@Nonnull SkuUnit2.PaletteHolder palette) {
        skuManager.setPalette(palette);
    }

    @Nonnull
    public final SkuUnit2.PatternHolder getPattern() {
        return skuManager.getPattern(true);
    }

    @Nonnull
    public final SkuUnit2.PatternHolder getDefaultPattern() {
        return skuManager.getDefaultPattern();
    }

    @Nonnull
    public final SkuUnit2.PaletteHolder getPalette() {
        return skuManager.getPalette();
    }

    @Nonnull
    public final BeautyMode getBeautyMode() {
        return owner.getBeautyMode();
    }

    final void reset() {
        // reset only asks the SKU unit to refresh its UI and does not change the selected pattern
        // or palette itself.
        skuManager.refreshUi();
    }

    /**
     * Open means the SKU panel of this sub-panel is showing.
     */
    final boolean isPanelOpen() {
        return skuManager.isPanelShowing();
    }

    /**
     * true shows the SKU unit's panel and false hides it.
     */
    final void setPanelOpen(boolean open) {
        if (open) {
            skuManager.showPanel();
        } else {
            skuManager.hidePanel();
        }
    }

    final boolean isSessionValid(@Nonnull SessionState state) {
        // A session counts as valid only when both the data edit state and its edit of this mode
        // are present.
        return !(state.getDataEditState() == null || !state.getDataEditState().hasMode(getBeautyMode()));
    }

    /**
     * Reports a change exactly when the SKU unit has a banner pattern.
     */
    public final boolean hasChanges() {
        return skuManager.hasBannerPattern();
    }

    /**
     * Holds a BusySession for the length of one future; onSettled closes it, and subclasses supply
     * the result handling through FutureCallbackAdapter.
     */
    protected static abstract class ResourceTask<Result> extends FutureCallbackAdapter<Result> {

        final BusySession resource;

        ResourceTask(@Nonnull BusySession session) {
            resource = session;
        }

        @Override
        public void onSettled() {
            resource.close();
        }
    }

    /**
     * Completion callback whose NO_OP constant does nothing when run.
     */
    interface FinishCallback {
        FinishCallback NO_OP = () -> noOp();

        static void noOp() {
        }

        void onFinished();
    }

    /**
     * Same shape as FinishCallback, with its own do-nothing NO_OP.
     */
    interface DoneCallback {
        static void noOp() {
        }

        DoneCallback NO_OP = () -> noOp();

        void onFinished();
    }
}
