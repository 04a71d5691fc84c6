/*
 * Adapter for the eyelash pattern list that a fragment hosts over the given RecyclerView.
 * buildItems puts the shared defaultItem first, followed by one PatternItem per pattern in input
 * order. Each bound row then receives its item's trigger after the base bind. The default position
 * gets the "original" layout and other positions the normal pattern layout. A null item, or one
 * whose data is not valid, always gets the normal pattern layout.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultFragmentAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

class EyelashesPatternAdapter extends DefaultFragmentAdapter<EyelashesPatternAdapter.PatternItem, EyelashesPatternAdapter.PatternViewHolder> {
    @Override
    @Nonnull
    protected PatternItem createDefaultItem(@Nonnull SkuUnit2.PatternHolder holder) {
        // The default item is built the same way as any other pattern item.
        return createPatternItem(holder);
    }

    EyelashesPatternAdapter(@Nonnull Fragment fragment, @Nonnull RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Nonnull
    List<PatternItem> buildItems(@Nonnull List<SkuUnit2.PatternHolder> patterns) {
        // Example: patterns [p1, p2] give [defaultItem, item(p1), item(p2)], so pattern i sits at
        // adapter position i + 1.
        List items = new ArrayList<>();
        items.add(defaultItem);
        for (SkuUnit2.PatternHolder pattern : patterns) {
            items.add(createPatternItem(pattern));
        }
        return items;
    }

    @Nonnull
    protected PatternItem createPatternItem(@Nonnull SkuUnit2.PatternHolder holder) {
        return new PatternItem(holder);
    }

    @Override
    public void onBindViewHolder(@Nonnull PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Applied after the base bind, so the trigger is set on the row as the superclass left it.
        holder.setTrigger(((PatternItem) getItemAt(position)).getTrigger());
    }

    /**
     * Closes the buy list a row has open, which also ends the touch barrier over the list.
     */
    void cancelEditing() {
        hideBuyList();
    }

    @Override
    protected int getItemLayout() {
        // Reports the PATTERN ordinal as the adapter's item layout.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {

        // Example: a default-position item with invalid data gets PATTERN, and the same item with
        // valid data gets NONE.
        return getItemAt(position) == null || !((PatternItem) getItemAt(position)).getData().isValid() ? ViewType.PATTERN.ordinal() : (isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder {
        PatternViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class PatternItem extends BasePatternAdapter.PatternItem {
        PatternItem() {
        }

        PatternItem(@Nonnull SkuUnit2.PatternHolder holder) {
            super(holder);
        }
    }

    /**
     * Both factories inflate through the parent's context rather than the passed inflater: NONE
     * uses the original-pattern layout and PATTERN the normal pattern layout.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Nonnull
            @Override
            public PatternViewHolder createViewHolder(@Nonnull LayoutInflater inflater, @Nonnull ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            @Nonnull
            public PatternViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PatternViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_original_feature, parent, false));
            }
        }, PATTERN {
            @Nonnull
            @Override
            public PatternViewHolder createViewHolder(@Nonnull LayoutInflater inflater, @Nonnull ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            @Nonnull
            public PatternViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PatternViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false));
            }
        }
    }
}
