/*
 * A menu entry shown inside a MenuGroupItem section. It takes its makeup mode from the given
 * beauty mode and keeps a reference to its group header. On bind it applies the parent's styling,
 * then replaces the title style with the sub-item style. It also shows or hides two border views
 * according to the item's place in its group.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.support.annotation.CallSuper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.List;

public class SubItem extends AbstractMakeupItem<SubItem.SubItemViewHolder>
        implements ISectionable<SubItem.SubItemViewHolder, MenuGroupItem>
{
    private MenuGroupItem group;
    /**
     * The item's position within its group. It is NORMAL until setLayoutType changes it, and a
     * change shows only on the next bind.
     */
    private LayoutType layoutType = LayoutType.NORMAL;

    public SubItem(@DrawableRes final int icon,
            @StringRes final int title,
            @NonNull final View.OnClickListener clickListener,
            @NonNull final BeautyMode beautyMode,
            @NonNull final MenuGroupItem group)
    {
        // The makeup mode is always derived from the beauty mode, so callers cannot pass one that
        // disagrees with it.
        super(icon, title, clickListener, beautyMode.getMakeupMode(), beautyMode);
        this.setHeader(group);
    }

    public SubItem(@DrawableRes final int icon,
            @StringRes final int title,
            @NonNull final View.OnClickListener clickListener,
            @NonNull final BeautyMode beautyMode,
            @NonNull final MenuGroupItem group,
            @NonNull final ItemSubType beautifierTaskType)
    {
        super(icon, title, clickListener, beautyMode.getMakeupMode(), beautyMode, beautifierTaskType);
        this.setHeader(group);
    }

    @NonNull
    @Override
    public MenuGroupItem getHeader()
    {
        // Set by both constructors; setHeader may replace it later.
        return this.group;
    }

    @Override
    public void setHeader(@NonNull final MenuGroupItem group)
    {
        this.group = group;
    }

    @Override
    @CallSuper
    public void bindViewHolder(@NonNull final FlexibleAdapter adapter,
                                    @NonNull final SubItemViewHolder holder,
                                    final int position,
                                    final List payloads)
    {
        super.bindViewHolder(adapter, holder, position, payloads);

        holder.applyLayoutType(this.layoutType);

        // Overrides the title appearance the parent set a moment earlier, using the sub-item
        // styles with the same activated test.
        holder.title.setTextAppearance(holder.title.getContext(),
                (this.isActivated() ? R.style.EditBottomBarTextSubItemActivated : R.style.EditBottomBarTextSubItem));
    }

    /**
     * Runs the item's action as a tap would, as when its group has just opened.
     */
    public void select()
    {
        this.performClick();
    }

    /**
     * Does not rebind; the new border layout appears the next time the item is bound.
     */
    void setLayoutType(final LayoutType layoutType)
    {
        this.layoutType = layoutType;
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.makeup_menu_sub_item;
    }



    @Override
    public SubItemViewHolder createViewHolder(@NonNull final View view, @NonNull final FlexibleAdapter adapter)
    {
        return new SubItemViewHolder(view, adapter);
    }

    /**
     * Extends the shared holder with the two side border views of the sub-item layout, found by
     * id.
     */
    static final class SubItemViewHolder extends AbstractMakeupItem.ItemViewHolder
    {

        View leftHider;
        View rightHider;

        SubItemViewHolder(View view, FlexibleAdapter adapter)
        {
            super(view, adapter);

            this.leftHider = view.findViewById(R.id.makeup_menu_sub_item_border_left_hider);
            this.rightHider = view.findViewById(R.id.makeup_menu_sub_item_border_right_hider);
        }

        /**
         * Hides the left view for the first item, the right view for the last, both for a single
         * item and neither for middle items. For example, in a group of three, FIRST, NORMAL and
         * LAST give hidden left, both shown, and hidden right.
         */
        void applyLayoutType(@NonNull final LayoutType type)
        {
            switch (type)
            {
                case ONLY_ONE:
                    this.leftHider.setVisibility(View.INVISIBLE);
                    this.rightHider.setVisibility(View.INVISIBLE);
                    break;
                case FIRST:
                    this.leftHider.setVisibility(View.INVISIBLE);
                    this.rightHider.setVisibility(View.VISIBLE);
                    break;
                case NORMAL:
                    this.leftHider.setVisibility(View.VISIBLE);
                    this.rightHider.setVisibility(View.VISIBLE);
                    break;
                case LAST:
                    this.leftHider.setVisibility(View.VISIBLE);
                    this.rightHider.setVisibility(View.INVISIBLE);
                default:
                    break;
            }

        }
    }

    enum LayoutType
    {
        ONLY_ONE, FIRST, NORMAL, LAST
    }

}
