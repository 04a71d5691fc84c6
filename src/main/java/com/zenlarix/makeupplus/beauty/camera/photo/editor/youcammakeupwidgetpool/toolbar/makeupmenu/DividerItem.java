/*
 * A separator row in the makeup menu list. It has no data, binds nothing and never asks for a
 * rebind. Every divider equals every other divider, and its view holder fades in from transparent
 * during the adapter's scroll animation.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.animation.Animator;
import android.support.annotation.NonNull;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.AnimatorHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class DividerItem extends AbstractFlexibleItem<DividerItem.DividerViewHolder>
{

    public DividerItem()
    {
        super();
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, DividerViewHolder holder, int position,
                                    List payloads)
    {
    }

    @Override
    public boolean shouldNotifyChange(IFlexible item)
    {
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        // Any divider equals any other, and all share the class hash, so equality-based lookups in
        // the adapter match any divider in the list.
        return o instanceof DividerItem;
    }

    @Override
    public int hashCode()
    {
        return DividerItem.class.hashCode();
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.makeup_menu_divider;
    }

    @Override
    public DividerViewHolder createViewHolder(@NonNull final View view, @NonNull final FlexibleAdapter adapter)
    {
        return new DividerViewHolder(view, adapter);
    }

    @NonNull
    @Override
    public String toString()
    {
        return "Divider[" + super.toString() + "]";
    }

    static final class DividerViewHolder extends FlexibleViewHolder
    {

        DividerViewHolder(View view, FlexibleAdapter adapter)
        {
            super(view, adapter);
        }

        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isForward)
        {
            // Adds an alpha animator that starts at 0, so the divider fades in when the adapter
            // animates items on scroll.
            AnimatorHelper.alphaAnimator(animators, this.itemView, 0f);
        }
    }
}
