/*
 * Animates the entries of the makeup menu list. An added entry starts invisible at half width,
 * then grows to full width while it fades in. A removed entry shrinks back to half width while it
 * fades out. Both directions use the interpolator given to the constructor, and the library's own
 * add and remove durations.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

import eu.davidea.flexibleadapter.common.FlexibleItemAnimator;

/**
 * Animator of the makeup menu: the entries of a group unfold sideways and fade in when the group
 * opens, and fold back when it closes.
 */
public class MenuItemAnimator extends FlexibleItemAnimator {

    /**
     * Width factor of a folded entry. Adds start from it and removes end at it, so opening and
     * closing a group meet at the same size.
     */
    private static final float FOLDED_SCALE = 0.5f;

    public MenuItemAnimator(Interpolator interpolator) {
        super();
        setInterpolator(interpolator);
    }

    @Override
    protected boolean preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        // Sets the start values before the add animation runs, so the entry is already folded and
        // transparent when it first shows.
        holder.itemView.setAlpha(0f);
        holder.itemView.setScaleX(FOLDED_SCALE);
        return true;
    }

    @Override
    protected void animateAddImpl(RecyclerView.ViewHolder holder, int index) {
        ViewCompat.animate(holder.itemView)
                .alpha(1f)
                .scaleX(1f)
                .setDuration(getAddDuration())
                .setInterpolator(mInterpolator)
                .setListener(new DefaultAddVpaListener(holder))
                .start();
    }

    @Override
    protected void animateRemoveImpl(RecyclerView.ViewHolder holder, int index) {
        ViewCompat.animate(holder.itemView)
                .alpha(0f)
                .scaleX(FOLDED_SCALE)
                .setDuration(getRemoveDuration())
                .setInterpolator(mInterpolator)
                .setListener(new DefaultRemoveVpaListener(holder))
                .start();
    }
}
