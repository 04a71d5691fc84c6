/*
 * Defines a menu list entry that draws nothing and only takes up horizontal space. It reuses the
 * divider layout under its own view type, and its view is widened to a fixed dimension each time
 * it is bound. The adapter builds its holder through createViewHolder, then calls bindViewHolder
 * to size it. Any two spacers count as equal.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.utility.DimensionUtils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * Empty space at the end of the makeup menu, so that the last entries can scroll away from the
 * screen's edge.
 */
public class SpacerItem extends AbstractFlexibleItem<SpacerItem.SpacerViewHolder> {

    /**
     * Its own view type: the spacer shares its (empty) layout with the divider.
     */
    private static final int VIEW_TYPE = 2;

    public SpacerItem() {
        super();
    }

    @Override
    public int getItemViewType() {
        return VIEW_TYPE;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_divider;
    }

    @Override
    public SpacerViewHolder createViewHolder(@NonNull final View view, @NonNull final FlexibleAdapter adapter) {
        return new SpacerViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, final SpacerViewHolder holder, final int position,
                               final List payloads) {
        final ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params != null) {
            // The width is set at bind time because the layout is shared with the divider. A view
            // with no layout params yet keeps the layout's own width.
            params.width = DimensionUtils.getPixelSize(R.dimen.t36dp);
            holder.itemView.setLayoutParams(params);
        }
    }

    @Override
    public boolean shouldNotifyChange(IFlexible item) {
        // A spacer has no content, so a change never needs to rebind it.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Every spacer equals every other, so hashCode returns one constant for all of them to
        // stay consistent with equals.
        return o instanceof SpacerItem;
    }

    @Override
    public int hashCode() {
        return VIEW_TYPE;
    }

    static final class SpacerViewHolder extends FlexibleViewHolder {

        SpacerViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }
}
