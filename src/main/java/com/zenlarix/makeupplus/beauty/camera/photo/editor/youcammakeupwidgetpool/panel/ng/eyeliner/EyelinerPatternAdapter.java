/*
 * Lists eyeliner patterns in a RecyclerView, one PatternItem per PatternHolder in input order, all
 * drawn with the single PATTERN view type. Binding runs BasePatternAdapter's logic first and then
 * gives each holder its item's trigger. The nested PatternItem and PatternViewHolder only narrow
 * the base types for the generic parameters, and ViewType supplies the one factory.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeliner;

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

class EyelinerPatternAdapter extends BasePatternAdapter<EyelinerPatternAdapter.PatternItem, EyelinerPatternAdapter.PatternViewHolder> {

    /**
     * Wraps each pattern in a PatternItem and swaps the whole list in one replaceItems call, so an
     * empty list gives an empty adapter. Factories are passed in ordinal order, which makes
     * PATTERN index 0.
     */
    EyelinerPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<SkuUnit2.PatternHolder> patterns) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));

        List<PatternItem> items = new ArrayList<>();
        for (SkuUnit2.PatternHolder pattern : patterns) {
            items.add(new PatternItem(pattern));
        }

        replaceItems(items);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        // Base binding runs first; only then is the holder given this item's trigger.
        super.onBindViewHolder(holder, position);
        PatternItem item = (PatternItem) getItemAt(position);
        holder.setTrigger(item.getTrigger());
    }

    @Override
    protected int getItemLayout() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position shares one view type, so holders can be recycled between any of the
        // patterns.
        return ViewType.PATTERN.ordinal();
    }

    static class PatternItem extends BasePatternAdapter.PatternItem {
        PatternItem(SkuUnit2.PatternHolder pattern) {
            super(pattern);
        }
    }

    static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder {
        PatternViewHolder(View root) {
            super(root);
        }
    }

    /**
     * PATTERN inflates item_pattern_feature with an inflater built from the parent's context,
     * ignoring the inflater argument. attachToRoot is false so the RecyclerView attaches the view.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<PatternViewHolder> {
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createPatternViewHolder(inflater, parent);
            }

            public PatternViewHolder createPatternViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                View swatch = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pattern_feature, viewGroup, false);
                PatternViewHolder holder = new PatternViewHolder(swatch);
                return holder;
            }
        }
    }
}
