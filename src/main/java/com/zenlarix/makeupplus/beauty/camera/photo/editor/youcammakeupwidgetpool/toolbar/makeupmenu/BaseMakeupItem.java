/*
 * Holds the icon and title resources shared by the makeup menu entries and bases item identity on
 * them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

abstract class BaseMakeupItem<VH extends FlexibleViewHolder> extends AbstractFlexibleItem<VH>
{

    private final int title;
    private final int icon;

    BaseMakeupItem(@DrawableRes final int icon, @StringRes final int title)
    {
        super();
        this.title = title;
        this.icon = icon;
    }

    /**
     * Two items are equal when icon and title match, whatever their subclass, click action or
     * modes. The adapter therefore treats such entries as the same item.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof BaseMakeupItem)
        {
            final BaseMakeupItem mi = (BaseMakeupItem) o;
            return this.title == mi.title && this.icon == mi.icon;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // The XOR of the two ids gives equal items equal hashes. Swapped values, such as icon 5
        // with title 3 and icon 3 with title 5, collide but stay unequal.
        return this.title ^ this.icon;
    }

    /**
     * Empty, so subclasses can call super without side effects.
     */
    @Override
    public void bindViewHolder(@NonNull final FlexibleAdapter<IFlexible> adapter, @NonNull final VH holder, final int position,
                                final List<Object> payloads)
    {
    }

    @DrawableRes
    public int getIcon()
    {
        return this.icon;
    }

    @StringRes
    public int getTitle()
    {
        return this.title;
    }
}
