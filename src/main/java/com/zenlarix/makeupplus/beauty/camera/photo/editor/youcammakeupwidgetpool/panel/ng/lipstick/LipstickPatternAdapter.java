/*
 * Adapts lipstick pattern holders into rows. The abstract base wraps each holder in a
 * LipstickPatternItem and installs the list through replaceItems during construction. Generic maps
 * every row to its single PATTERN layout, and after the base bind writes the pattern's localized
 * name into the row's text view. The item type adds getTypeId, and the view holder adds nothing to
 * its base.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.lipstick;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class LipstickPatternAdapter
        extends BasePatternAdapter<LipstickPatternAdapter.LipstickPatternItem, LipstickPatternAdapter.LipstickPatternViewHolder> {
    LipstickPatternAdapter(Fragment fragment,
                           RecyclerView recycler,
                           List<? extends ViewHolderFactories.ViewTypeFactory<LipstickPatternViewHolder>> viewFactories,
                           Iterable<SkuUnit2.PatternHolder> holders) {
        super(fragment, recycler, viewFactories);

        // Items keep the holders' iteration order; an empty iterable gives an empty list.
        final List<LipstickPatternItem> patterns = new ArrayList<>();
        for (final SkuUnit2.PatternHolder holder : holders) {
            patterns.add(new LipstickPatternItem(holder));
        }
        // Runs inside the constructor right after super, so the items are in place before the
        // first bind.
        replaceItems(patterns);
    }

    static class Generic extends LipstickPatternAdapter {

        Generic(Fragment fragment, RecyclerView recycler, Iterable<SkuUnit2.PatternHolder> holders) {
            super(fragment, recycler, Arrays.asList(LipstickPatternAdapter.Generic.ViewType.values()), holders);
        }

        @Override
        protected int getItemLayout() {
            // Both this and getItemViewType return the PATTERN ordinal 0, the only factory, so
            // every row uses item_pattern_lipstick.
            return Generic.ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            return Generic.ViewType.PATTERN.ordinal();
        }

        @Override
        public void onBindViewHolder(LipstickPatternViewHolder holder, int position) {
            // The base bind runs first, and the name text set below goes on top of it.
            super.onBindViewHolder(holder, position);
            final LipstickPatternItem patternItem = getItemAt(position);

            TextView textView = (TextView) holder.itemView.findViewById(R.id.camera_lipstick_pattern_text);
            // The pattern data's name is mapped to a string resource id, which Globals then
            // resolves to the displayed text.
            textView.setText(Globals.getInstance().getString(PanelDataCenter.getPatternNameResId(
                    patternItem.getData().getData().getName())));
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<LipstickPatternViewHolder> {

            PATTERN {
                @Override
                public LipstickPatternViewHolder createViewHolder(final LayoutInflater inflater,
                                                                  final ViewGroup viewGroup) {
                    final View view = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.item_pattern_lipstick, viewGroup, false);
                    return new LipstickPatternViewHolder(view);
                }
            }
        }
    }

    public static final class LipstickPatternItem extends BasePatternAdapter.PatternItem {
        LipstickPatternItem(SkuUnit2.PatternHolder data) {
            super(data);
        }

        /**
         * The lipstick type of the pattern: a lipstick pattern's guid is its type id.
         */
        public String getTypeId() {
            return getGuid();
        }
    }

    public static class LipstickPatternViewHolder extends BasePatternAdapter.PatternViewHolder {
        LipstickPatternViewHolder(View view) {
            super(view);
        }
    }
}
