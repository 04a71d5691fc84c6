/*
 * Item animator for a RecyclerView, built on FlexibleItemAnimator, that shrinks removed items to
 * zero scale and grows added ones from zero, staggering each item by its adapter position. When
 * rotationProvider is set, each item's rotation is copied from it in the pre step and again when
 * the animation starts. While rotationProvider is null, rotation is left untouched and only
 * scaling happens.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility

import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.animation.Interpolator
import com.pf.common.utility.RotationProvider
import eu.davidea.flexibleadapter.common.FlexibleItemAnimator

/**
 * This item animator will rotate item along with scaling.
 */
class RotatingScaleItemAnimator(interpolator: Interpolator) : FlexibleItemAnimator() {
    private var rotationProvider: RotationProvider? = null

    init {
        // mInterpolator is the base class's field; both animate methods below read it.
        mInterpolator = interpolator
    }

    fun addAnimationListener(listener: RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) {
        // Relies on RecyclerView.ItemAnimator's isRunning(listener): the listener is called once,
        // either at once if nothing is running or when the running animations finish.
        isRunning(listener)
    }

    override fun preAnimateRemoveImpl(holder: RecyclerView.ViewHolder?): Boolean {
        if (rotationProvider != null) {
            holder!!.itemView.rotation = rotationProvider!!.getRotation()
        }
        return true
    }

    override fun onRemoveStarting(item: RecyclerView.ViewHolder?) {
        if (rotationProvider != null) {
            item!!.itemView.rotation = rotationProvider!!.getRotation()
        }
    }

    override fun animateRemoveImpl(holder: RecyclerView.ViewHolder?, position: Int) {
        // Removal is staggered by 10 ms per position, e.g. position 5 waits 50 ms, and
        // DefaultRemoveVpaListener from the base class finishes the removal when scaling ends.
        ViewCompat.animate(holder!!.itemView)
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(getRemoveDuration())
                .setInterpolator(mInterpolator)
                .setStartDelay(position.toLong() * 10)
                .setListener(DefaultRemoveVpaListener(holder))
                .start()
    }

    override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder?): Boolean {
        // Starting at zero scale gives animateAddImpl a value to grow from; without it the item
        // would show at full size before the animation.
        holder!!.itemView.scaleX = 0f
        holder.itemView.scaleY = 0f
        if (rotationProvider != null) {
            holder.itemView.rotation = rotationProvider!!.getRotation()
        }
        return true
    }

    override fun animateAddImpl(holder: RecyclerView.ViewHolder?, position: Int) {
        // Adds are staggered by 50 ms per position, five times the remove step, e.g. position 3
        // starts after 150 ms.
        ViewCompat.animate(holder!!.itemView)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(getAddDuration())
                .setInterpolator(mInterpolator)
                .setStartDelay(position.toLong() * 50)
                .setListener(DefaultAddVpaListener(holder))
                .start()
    }

    /**
     * Rotation is applied again when the add starts, so the item takes the provider's angle at
     * start time and not only at the pre step.
     */
    override fun onAddStarting(item: RecyclerView.ViewHolder?) {
        if (rotationProvider != null) {
            item!!.itemView.rotation = rotationProvider!!.getRotation()
        }
    }
}
