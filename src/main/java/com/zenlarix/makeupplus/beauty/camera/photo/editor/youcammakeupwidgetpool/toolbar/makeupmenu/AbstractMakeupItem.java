/*
 * A makeup menu entry that carries a makeup mode, a beauty mode, an optional item sub type and a
 * click action. On bind it marks the row as activated when it matches StatusManager's current
 * selection, styles the title to match, and starts an animated icon if one is set. Code can also
 * trigger a click through performClick.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public abstract class AbstractMakeupItem<VH extends AbstractMakeupItem.ItemViewHolder> extends BaseMakeupItem<VH>
{

    private final View.OnClickListener clickListener;
    private final MakeupMode makeupMode;
    private final BeautyMode beautyMode;

    /**
     * Stays NONE unless the six-argument constructor is used, and is compared only in isActivated
     * for FACE_CONTOUR items.
     */
    private ItemSubType subType = ItemSubType.NONE;

    AbstractMakeupItem(@DrawableRes final int icon,
                       @StringRes final int title,
                       @NonNull final View.OnClickListener clickListener,
                       @NonNull final MakeupMode makeupMode,
                       @NonNull final BeautyMode beautyMode)
    {
        super(icon, title);
        this.clickListener = clickListener;
        this.makeupMode = makeupMode;
        this.beautyMode = beautyMode;
    }

    AbstractMakeupItem(@DrawableRes final int icon,
                       @StringRes final int title,
                       @NonNull final View.OnClickListener clickListener,
                       @NonNull final MakeupMode makeupMode,
                       @NonNull final BeautyMode beautyMode,
                       @NonNull final ItemSubType beautifierTaskType)
    {
        super(icon, title);
        this.clickListener = clickListener;
        this.makeupMode = makeupMode;
        this.beautyMode = beautyMode;
        this.subType = beautifierTaskType;
    }

    @Override
    public boolean shouldNotifyChange(final IFlexible item)
    {
        // Rebinds only when the title resource changes. The cast requires the other item to be an
        // AbstractMakeupItem.
        return this.getTitle() != ((AbstractMakeupItem) item).getTitle();
    }

    @Override
    public void bindViewHolder(@NonNull final FlexibleAdapter<IFlexible> adapter, @NonNull final VH holder,
                                    final int position, final List<Object> payloads)
    {
        super.bindViewHolder(adapter, holder, position, payloads);

        // Computed once per bind from global state, so the row shows a new selection only when it
        // is bound again.
        final boolean activated = this.isActivated();

        holder.itemView.setActivated(activated);

        holder.icon.setImageResource(this.getIcon());
        holder.title.setText(this.getTitle());
        holder.title.setTextAppearance(
                holder.title.getContext(),
                (activated ? R.style.EditBottomBarItemTextActivated : R.style.EditBottomBarItemText)
        );

        // Start animated icons that are not running yet

        final Drawable drawable = holder.icon.getDrawable();

        // setVisible with restart true rewinds the animation to its first frame before start. The
        // isRunning check keeps a rebind from restarting an animation that is already playing.
        if (drawable instanceof AnimationDrawable)
        {
            AnimationDrawable ad = (AnimationDrawable) drawable;

            if (!ad.isRunning())
            {
                ad.setVisible(true, true);
                ad.start();
            }
        }
    }

    /**
     * Face contour items match on sub type alone. All other items match when their defined beauty
     * mode equals the current one, or when both the item and the current makeup mode are LOOKS.
     * For example, a LOOKS item with an UNDEFINED beauty mode is activated whenever the current
     * makeup mode is LOOKS.
     */
    boolean isActivated()
    {
        if (this.beautyMode == BeautyMode.FACE_CONTOUR)
        {
            if (this.subType == StatusManager.getInstance().getItemSubType())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return ((this.beautyMode != BeautyMode.UNDEFINED && this.beautyMode == StatusManager.getInstance().getBeautyMode()) ||
                    (this.makeupMode == MakeupMode.LOOKS && MakeupMode.LOOKS == StatusManager.getInstance().getMakeupMode()));
        }
    }

    /**
     * Passes a null view, so click listeners fired this way must not depend on their View
     * argument.
     */
    public void performClick()
    {
        this.clickListener.onClick(null);
    }

    public void performClick(final View view)
    {
        this.clickListener.onClick(view);
    }

    public BeautyMode getBeautyMode()
    {
        return beautyMode;
    }

    public ItemSubType getItemSubType()
    {
        return subType;
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.makeup_menu_item;
    }



    /**
     * Caches the icon, title and ad views by id, so any layout used with this holder needs views
     * with these ids.
     */
    static class ItemViewHolder extends FlexibleViewHolder
    {
        ImageView icon;
        TextView title;
        TextView ad;

        ItemViewHolder(final View view, final FlexibleAdapter adapter)
        {
            super(view, adapter);
            this.icon = (ImageView) view.findViewById(R.id.makeup_menu_item_icon);
            this.title = (TextView) view.findViewById(R.id.makeup_menu_item_title);
            this.ad = (TextView) view.findViewById(R.id.makeup_menu_item_ad);
        }
    }
}
