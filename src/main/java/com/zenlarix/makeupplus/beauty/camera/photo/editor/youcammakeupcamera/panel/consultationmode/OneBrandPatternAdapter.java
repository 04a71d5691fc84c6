/*
 * Adapters feed makeup pattern choices into a RecyclerView inside a fragment, and each nested
 * subclass supplies its own view-type factories and layouts. A caller passes a list of
 * SkuUnit2.PatternHolder to updatePatterns. The returned Single wraps each holder in a PatternItem
 * on AppSchedulers.BACKGROUND, then hands the finished list to replaceItems on the main thread.
 * Nothing runs until the Single is subscribed, except in the eye color adapter, which swaps in a
 * one-item list at call time. onBindViewHolder reads each item back by position and marks the row
 * at getSelectedPosition as selected.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultFragmentAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Single;

/**
 * The private constructor means only classes nested in this file can extend it, and each subclass
 * passes its own ViewType values as the factory list.
 */
abstract class OneBrandPatternAdapter extends
        DefaultFragmentAdapter<BasePatternAdapter.PatternItem, BasePatternAdapter.PatternViewHolder> {
    private OneBrandPatternAdapter(
            final Fragment context,
            final RecyclerView recyclerView,
            final List<? extends ViewHolderFactories.ViewTypeFactory<BasePatternAdapter.PatternViewHolder>> viewTypeFactories) {
        super(context, recyclerView, viewTypeFactories);
    }

    /**
     * A fresh list is made on each call, so two pending Singles never fill the same list. If
     * patternList is null, the loop in buildItems throws, the error reaches the subscriber and
     * applyItems is not run. An empty input still produces an empty list that is applied.
     */
    public Single<List<BasePatternAdapter.PatternItem>> updatePatterns(final List<SkuUnit2.PatternHolder> patternList) {
        final List<BasePatternAdapter.PatternItem> items = new ArrayList<>();

        // buildItems fills the items list and returns it; applyItems publishes it once it is
        // filled.
        return Single.fromCallable(() -> buildItems(patternList, items))
                .subscribeOn(AppSchedulers.BACKGROUND)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSuccess(result -> applyItems(result));
    }

    /**
     * Runs on the background scheduler and keeps input order; items come from createDefaultItem,
     * so overriding that method changes every item built here.
     */
    private List<BasePatternAdapter.PatternItem> buildItems(List<SkuUnit2.PatternHolder> patternList, List<BasePatternAdapter.PatternItem> items) throws Exception {
        for (final SkuUnit2.PatternHolder holder : patternList) {
            items.add(createDefaultItem(holder));
        }
        return items;
    }
    private void applyItems(List<BasePatternAdapter.PatternItem> items)throws Exception{
        replaceItems(items);
    }
    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(final SkuUnit2.PatternHolder holder) {
        return new BasePatternAdapter.PatternItem(holder);
    }

    @Override
    public void onBindViewHolder(final BasePatternAdapter.PatternViewHolder viewHolder, final int position) {
        super.onBindViewHolder(viewHolder, position);

        final BasePatternAdapter.PatternItem item = getItemAt(position);

        viewHolder.setPatternInfo(item.getPatternInfo());
        // The flag follows the row index, not the item: after replaceItems shortens or reorders
        // the list, the row marked selected is whichever item now sits at that index.
        viewHolder.setSelected(position == getSelectedPosition());
    }

    protected static class LivePatternAdapter extends OneBrandPatternAdapter {
        /**
         * A single constant, so PATTERN has ordinal 0, which is both its view type and its place
         * in the factory list built from values().
         */
        enum ViewType implements ViewHolderFactories.ViewTypeFactory<BasePatternAdapter.PatternViewHolder> {
            PATTERN {
                @Override
                public BasePatternAdapter.PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // isBrandSetupEnabled is checked each time a holder is created, and the
                    // accessibility layout is chosen when it returns true.
                    return new BasePatternAdapter.PatternViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_pattern_accessibility : R.layout.item_pattern, parent, false));
                }
            },
            ;
        }

        LivePatternAdapter(final Fragment context, final RecyclerView recyclerView) {
            super(context, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getItemLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            // Every row uses the same type, so only the one factory is ever used.
            return ViewType.PATTERN.ordinal();
        }
    }

    protected static class LiveContourPatternAdapter extends OneBrandPatternAdapter {
        enum ViewType implements ViewHolderFactories.ViewTypeFactory<BasePatternAdapter.PatternViewHolder> {
            PATTERN {
                @Override
                public BasePatternAdapter.PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new BasePatternAdapter.PatternViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern, parent, false));
                }
            },
            ;
        }

        LiveContourPatternAdapter(final Fragment context, final RecyclerView recyclerView) {
            super(context, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getItemLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            return ViewType.PATTERN.ordinal();
        }
    }

    static class LiveEyebrowPatternAdapter extends OneBrandPatternAdapter {
        enum ViewType implements ViewHolderFactories.ViewTypeFactory<BasePatternAdapter.PatternViewHolder> {
            /**
             * Declaration order sets the ordinals, ORIGINAL 0 and PATTERN 1, matching their
             * positions in the factory list; reordering the constants swaps which layout each type
             * gets.
             */
            ORIGINAL {
                @Override
                public BasePatternAdapter.PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new BasePatternAdapter.PatternViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_pattern_original_accessibility : R.layout.item_pattern_original, parent, false));
                }
            },
            PATTERN {
                @Override
                public BasePatternAdapter.PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // With brand setup enabled, this reuses the shared accessibility pattern
                    // layout rather than an eyebrow-specific one.
                    return new BasePatternAdapter.PatternViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow, parent, false));
                }
            },
            ;
        }

        LiveEyebrowPatternAdapter(final Fragment context, final RecyclerView recyclerView) {
            super(context, recyclerView,  Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getItemLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            // A pattern id of Eyebrow_general in any letter case, for example EYEBROW_GENERAL,
            // maps to ORIGINAL (0), and any other id maps to PATTERN (1). Any exception while
            // fetching or reading the item also yields PATTERN, so it never reaches the
            // RecyclerView.
            try {
                final BasePatternAdapter.PatternItem item = getItemAt(position);
                final ViewType viewType = "Eyebrow_general".equalsIgnoreCase(item.getPatternId())
                        ? ViewType.ORIGINAL
                        : ViewType.PATTERN;

                return viewType.ordinal();
            } catch (final Exception e) {
                return ViewType.PATTERN.ordinal();
            }
        }

        @Override
        public final Single<List<BasePatternAdapter.PatternItem>> updatePatterns(final List<SkuUnit2.PatternHolder> patternList) {
            final List<BasePatternAdapter.PatternItem> items = new ArrayList<>();

            return Single.fromCallable(() -> buildItems(patternList, items))
                    .subscribeOn(AppSchedulers.BACKGROUND)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSuccess(result -> applyItems(result));
        }

        private List<BasePatternAdapter.PatternItem> buildItems(List<SkuUnit2.PatternHolder> patternList, List<BasePatternAdapter.PatternItem> items) throws Exception {
            for (final SkuUnit2.PatternHolder holder : patternList) {
                items.add(createDefaultItem(holder));
            }
            return items;
        }

        private void applyItems(List<BasePatternAdapter.PatternItem> items)throws Exception{
            replaceItems(items);
        }
    }

    static class LiveEyeColorPatternAdapter extends OneBrandPatternAdapter {
        enum ViewType implements ViewHolderFactories.ViewTypeFactory<BasePatternAdapter.PatternViewHolder> {
            /**
             * NONE (0) is the type for the default slot, and PATTERN (1) is used for every real
             * pattern.
             */
            NONE {
                @Override
                public BasePatternAdapter.PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new BasePatternAdapter.PatternViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_color_none_accessibility:R.layout.item_color_none, parent, false));
                }
            },
            PATTERN {
                @Override
                public BasePatternAdapter.PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new BasePatternAdapter.PatternViewHolder(inflater.inflate((ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_pattern_eye_color_pattern_accessibility_consultation:R.layout.item_pattern_eye_color_pattern_consultation), parent, false));
                }
            },
            ;
        }

        LiveEyeColorPatternAdapter(final Fragment context, final RecyclerView recyclerView) {
            super(context, recyclerView,  Arrays.asList(ViewType.values()));
        }

        @Override
        public final Single<List<BasePatternAdapter.PatternItem>> updatePatterns(final List<SkuUnit2.PatternHolder> patternList) {
            final List<BasePatternAdapter.PatternItem> items = new ArrayList<>();
            items.add(defaultItem);
            replaceItems(items);

            return Single.fromCallable(() -> buildItems(patternList, items))
                    .subscribeOn(AppSchedulers.BACKGROUND)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> applyItems(items));
        }

        /**
         * Builds PatternItem directly instead of through createDefaultItem and appends after the
         * default item. For three holders, the list ends with four entries: defaultItem at index 0
         * and the patterns at 1 to 3.
         */
        private static List<BasePatternAdapter.PatternItem> buildItems(List<SkuUnit2.PatternHolder> patternList, List<BasePatternAdapter.PatternItem> items) throws Exception {
            for (final SkuUnit2.PatternHolder holder : patternList) {
                items.add(new BasePatternAdapter.PatternItem(holder));
            }
            return items;
        }

        private void applyItems(List<BasePatternAdapter.PatternItem> items)throws Exception{
            replaceItems(items);
        }

        private static int getNoneViewType() {
            return ViewType.NONE.ordinal();
        }

        @Override
        protected int getItemLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            // Positions for which isDefaultPosition is true get NONE (0); all others get PATTERN
            // (1) through getItemLayout.
            return isDefaultPosition(position) ? getNoneViewType() : getItemLayout();
        }
    }
}
