package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

/**
 * A top-level entry of the makeup menu that runs its click listener: a makeup mode of its own
 * (Looks), or a promotion entry that carries the ad label.
 */
public class MenuEntry extends AbstractMakeupItem<AbstractMakeupItem.ItemViewHolder> implements LockableItem {

    private static final String TAG = "MenuEntry";

    private final boolean promotion;

    public MenuEntry(@DrawableRes final int icon,
                     @StringRes final int title,
                     @NonNull final View.OnClickListener clickListener,
                     @NonNull final MakeupMode makeupMode) {
        super(icon, title, clickListener, makeupMode, BeautyMode.UNDEFINED);
        this.promotion = false;
    }

    /**
     * @param promotion true for an entry that promotes another app; it shows the ad label
     */
    public MenuEntry(@DrawableRes final int icon,
                     @StringRes final int title,
                     @NonNull final View.OnClickListener clickListener,
                     final boolean promotion) {
        super(icon, title, clickListener, MakeupMode.UNDEFINED, BeautyMode.UNDEFINED);
        this.promotion = promotion;
    }

    @Override
    public void bindViewHolder(@NonNull final FlexibleAdapter<IFlexible> adapter, @NonNull final ItemViewHolder holder,
                               final int position, final List<Object> payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);

        if (holder.ad != null) {
            holder.ad.setVisibility(promotion ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public ItemViewHolder createViewHolder(@NonNull final View view, @NonNull final FlexibleAdapter adapter) {
        return new ItemViewHolder(view, adapter);
    }

    @Override
    public void onLockedTap() {
        Log.d(TAG, "tap ignored while the menu is locked");
    }
}
