/*
 * Shows makeup pattern choices in a RecyclerView list for the consultation panel, with one
 * concrete subclass each for general patterns, contour, eye color and eyebrow. loadPatterns wraps
 * each PatternHolder in a PatternItem on the AppContext.IO scheduler, then hands the filled list
 * to replaceItems once the Single ends. Subclasses decide the row view types, and onBindViewHolder
 * sets each row's trigger and selected state. Every subclass picks between a plain layout and an
 * accessibility layout whenever it creates a view holder, based on
 * ConsultationModeUnit.isBrandSetupEnabled(). Nothing loads until the returned Single is
 * subscribed.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2.PatternHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter.PatternItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter.PatternViewHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultFragmentAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories.ViewTypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Single;

/**
 * Subclasses must supply the view-type ordinal for pattern rows, and must pass factories whose
 * list order matches the ordinals that getItemViewType returns.
 */
abstract class MultiBrandPatternAdapter extends DefaultFragmentAdapter<PatternItem, PatternViewHolder> {

    /**
     * Each subclass passes Arrays.asList(ViewType.values()), so a factory's index in this list
     * equals its enum ordinal.
     */
    public MultiBrandPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView recyclerView, @NonNull List<? extends ViewTypeFactory<PatternViewHolder>> factories) {
        super(fragment, recyclerView, factories);
    }

    @NonNull
    @UiThread
    public Single<List<PatternItem>> loadPatterns(@NonNull final List<PatternHolder> holders) {
        // A new list is made for each call, and the callable and the doFinally step share it, so
        // the list filled on the IO thread is the same object passed to replaceItems.
        final List<PatternItem> items = new ArrayList<>();
        // The callable runs on AppContext.IO and its result arrives on the main thread. doFinally
        // then replaces the adapter's items after success or error, so a failure partway through
        // still shows the items added before it. For example, three holders where the third throws
        // give a list of two rows.
        return Single
                .fromCallable(() -> collectPatterns(holders, items))
                .subscribeOn(AppContext.IO)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> submitItems(items))
                ;
    }

    @NonNull
    private List<PatternItem> collectPatterns(@NonNull final List<PatternHolder> holders,
                                              @NonNull final List<PatternItem> items) throws Exception {
        // Holder order is kept, one item per holder. An empty holder list gives an empty list,
        // which still replaces any rows already shown.
        for (PatternHolder holder : holders) {
            items.add(createDefaultItem(holder));
        }
        return items;
    }

    @UiThread
    private void submitItems(@NonNull final List<PatternItem> items) throws Exception {
        replaceItems(items);
    }

    @NonNull
    @Override
    protected PatternItem createDefaultItem(@Nullable final PatternHolder holder) {
        // The holder may be null and is wrapped as it is. This is the base factory that
        // collectPatterns uses for every row.
        return new PatternItem(holder);
    }

    @CallSuper
    @Override
    public void onBindViewHolder(@NonNull final PatternViewHolder holder, final int position) {
        // The base binding runs first, so the trigger and selection set below take precedence over
        // it.
        super.onBindViewHolder(holder, position);
        holder.setTrigger(getItemAt(position).getTrigger());
        // Every bind sets selection to true or false, so a recycled holder does not keep a
        // highlight from an earlier position.
        holder.setSelected(position == getSelectedPosition());
    }

    /**
     * The view type of the pattern rows.
     */
    protected abstract int getPatternViewType();

    @Override
    protected int getItemLayout() {
        // Returns the pattern view-type ordinal from the subclass, not a layout resource id.
        return getPatternViewType();
    }

    /**
     * Uses one row type, so every position uses the PATTERN factory at ordinal 0.
     */
    protected static class LivePatternAdapter extends MultiBrandPatternAdapter {

        LivePatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            PATTERN() {
                @NonNull
                @Override
                public PatternViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                    // The brand-setup flag is read each time a holder is created, so holders
                    // created after the flag changes use the other layout while recycled ones keep
                    // theirs.
                    return new PatternViewHolder(
                            inflater.inflate(
                                    ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_pattern_accessibility : R.layout.item_pattern,
                                    parent,
                                    false
                            )
                    );
                }
            }
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            // Ignores position: every row is type 0, which matches the single factory in the list.
            return ViewType.PATTERN.ordinal();
        }

    }


    /**
     * Same single-type setup as LivePatternAdapter, but it inflates the contour pattern layouts.
     */
    protected static class LiveContourPatternAdapter extends MultiBrandPatternAdapter {

        LiveContourPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            PATTERN() {
                @NonNull
                @Override
                public PatternViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                    return new PatternViewHolder(
                            inflater.inflate(
                                    ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern,
                                    parent,
                                    false
                            )
                    );
                }
            }
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            return ViewType.PATTERN.ordinal();
        }

    }

    /**
     * Keeps a fixed "none" row at the top of the list, ahead of the eye-color patterns.
     */
    static class LiveEyeColorPatternAdapter extends MultiBrandPatternAdapter {

        LiveEyeColorPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @NonNull
        @UiThread
        @Override
        public final Single<List<PatternItem>> loadPatterns(@NonNull final List<PatternHolder> holders) {
            // The default item goes in first and is shown at once on the UI thread, so the none
            // row is visible before any patterns finish loading.
            final List<PatternItem> items = new ArrayList<>();
            items.add(defaultItem);
            replaceItems(items);

            return Single
                    .fromCallable(() -> collectPatterns(holders, items))
                    .subscribeOn(AppContext.IO)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> submitItems(items))
                    ;
        }

        @NonNull
        private static List<PatternItem> collectPatterns(@NonNull final List<PatternHolder> holders,
                                                         @NonNull final List<PatternItem> items) throws Exception {
            for (PatternHolder holder : holders) {
                // Builds items directly rather than through createDefaultItem, because this method
                // is static and cannot call the overridable factory.
                items.add(new PatternItem(holder));
            }
            return items;
        }

        @UiThread
        private void submitItems(@NonNull final List<PatternItem> items) throws Exception {
            replaceItems(items);
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            /**
             * Declaration order fixes NONE at ordinal 0 and PATTERN at ordinal 1, which
             * getItemViewType relies on.
             */
            NONE() {
                @NonNull
                @Override
                public PatternViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                    return new PatternViewHolder(
                            inflater.inflate(
                                    ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none,
                                    parent, false
                            )
                    );
                }
            },
            PATTERN() {
                @NonNull
                @Override
                public PatternViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                    return new PatternViewHolder(
                            inflater.inflate(
                                    ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation : R.layout.item_pattern_eye_color_pattern_consultation,
                                    parent,
                                    false
                            )
                    );
                }
            };
        }

        /**
         * Gives the view type for the default row, the NONE ordinal, which is 0.
         */
        private static int setupInplaceTrigger() {
            return ViewType.NONE.ordinal();
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            // The default position maps to 0 (NONE) and every other position maps to 1 (PATTERN).
            return isDefaultPosition(position) ? setupInplaceTrigger() : getPatternViewType();
        }

    }

    /**
     * Gives the generic eyebrow entry its own "original" row layout and shows every other eyebrow
     * pattern with the pattern layout.
     */
    static class LiveEyebrowPatternAdapter extends MultiBrandPatternAdapter {

        LiveEyebrowPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            /**
             * Declaration order fixes ORIGINAL at ordinal 0 and PATTERN at ordinal 1.
             */
            ORIGINAL() {
                @NonNull
                @Override
                public PatternViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                    return new PatternViewHolder(
                            inflater.inflate(
                                    ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_pattern_original_accessibility : R.layout.item_pattern_original,
                                    parent,
                                    false
                            )
                    );
                }
            },
                    PATTERN() {
                        @NonNull
                        @Override
                        public PatternViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                            return new PatternViewHolder(
                                    inflater.inflate(
                                            ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow,
                                            parent,
                                            false
                                    )
                            );
                        }
                    };
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            try {
                // For example, an id of "EYEBROW_GENERAL" matches without regard to case and gives
                // 0 (ORIGINAL). A null id does not match and gives 1, because equalsIgnoreCase
                // returns false for null.
                final String category = getItemAt(position).getPatternId();
                return "Eyebrow_general".equalsIgnoreCase(category) ? ViewType.ORIGINAL.ordinal(): ViewType.PATTERN.ordinal();
            }
            catch (Exception e) {
                // Any exception while reading the item or its id falls back to the pattern row
                // type, 1.
                return ViewType.PATTERN.ordinal();
            }
        }

        @NonNull
        @UiThread
        @Override
        public final Single<List<PatternItem>> loadPatterns(@NonNull final List<PatternHolder> holders) {
            // Same IO-then-main pipeline as the base loadPatterns, with no leading default row.
            final List<PatternItem> items = new ArrayList<>();
            return Single
                    .fromCallable(() -> collectPatterns(holders, items))
                    .subscribeOn(AppContext.IO)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> submitItems(items))
                    ;
        }

        @NonNull
        private List<PatternItem> collectPatterns(@NonNull final List<PatternHolder> holders,
                                                  @NonNull final List<PatternItem> items) throws Exception {
            for (PatternHolder holder : holders) {
                items.add(createDefaultItem(holder));
            }
            return items;
        }

        @UiThread
        private void submitItems(@NonNull final List<PatternItem> items) throws Exception {
            replaceItems(items);
        }

    }

}
