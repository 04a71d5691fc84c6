/*
 * Pattern grid for blush built on BasePatternAdapter. The constructor wraps each PatternHolder in
 * a SelectedPattern, keeping the given order, and hands the whole list to replaceItems in one
 * call. Only one ViewType exists, so getItemLayout and getItemViewType both return PATTERN's
 * ordinal, 0, which is the index of its factory in the list given to the base class.
 * SelectedPattern adds getPattern as a typed way to read the holder stored by PatternItem.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.blush;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Blush pattern grid: one SelectedPattern per PatternHolder, in the given order, all with the
 * PATTERN layout.
 */
final class BlushPatternAdapter
        extends BasePatternAdapter<BlushPatternAdapter.SelectedPattern, BasePatternAdapter.PatternViewHolder> {

    BlushPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<SkuUnit2.PatternHolder> patterns) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));

        // The wrapped list is built first and replaced in one step, and an empty pattern list
        // leaves an empty grid.
        final List<SelectedPattern> items = new ArrayList<>();
        for (final SkuUnit2.PatternHolder pattern : patterns) {
            items.add(new SelectedPattern(pattern));
        }
        replaceItems(items);
    }

    @Override
    protected int getItemLayout() {
        // 0, the index of PATTERN in the factory list passed to super.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(final int position) {
        // Every position uses the same layout, so the position is not consulted.
        return ViewType.PATTERN.ordinal();
    }

    static final class SelectedPattern extends BasePatternAdapter.PatternItem {
        SelectedPattern(SkuUnit2.PatternHolder pattern) {
            super(pattern);
        }

        SkuUnit2.PatternHolder getPattern() {
            // Returns the holder given to the constructor, stored by PatternItem as its data.
            return getData();
        }
    }

    enum ViewType implements ViewHolderFactories.ViewTypeFactory<BasePatternAdapter.PatternViewHolder> {
        PATTERN {
            @Override
            public BasePatternAdapter.PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // attachToRoot is false because the RecyclerView attaches the item view itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_edit, parent, false);
                return new BasePatternAdapter.PatternViewHolder(view);
            }
        }
    }
}
