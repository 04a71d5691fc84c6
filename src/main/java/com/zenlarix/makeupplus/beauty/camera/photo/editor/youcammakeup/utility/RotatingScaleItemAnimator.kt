package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility

import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.animation.Interpolator
import com.pf.common.utility.RotationProvider
import eu.davidea.flexibleadapter.common.a_2

/**
 * This item animator will rotate item along with scaling.
 */
class RotatingScaleItemAnimator(interpolator: Interpolator) : a_2() {
    /**
     * Optional; when set, items take its rotation in the hooks below, otherwise their rotation is
     * left untouched.
     */
    private var rotationProvider: RotationProvider? = null

    init {
        // This interpolator drives both the shrink and the grow animations below.
        a = interpolator
    }

    fun addAnimationListener(listener: RecyclerView.f.a_2) {
        a(listener)
    }

    override fun c(holder: RecyclerView.ViewHolder?): Boolean {
        if (rotationProvider != null) {
            holder!!.itemView.rotation = rotationProvider!!.getRotation()
        }
        return true
    }

    override fun p(item: RecyclerView.ViewHolder?) {
        if (rotationProvider != null) {
            item!!.itemView.rotation = rotationProvider!!.getRotation()
        }
    }

    override fun a(holder: RecyclerView.ViewHolder?, position: Int) {
        // Shrinks to zero scale, delayed 10 ms per position, so position 4 waits 40 ms. holder
        // must not be null, as !! throws.
        ViewCompat.animate(holder!!.itemView)
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(g())
                .setInterpolator(a)
                .setStartDelay(position.toLong() * 10)
                .setListener(a_2.c(holder))
                .start()
    }

    override fun u(holder: RecyclerView.ViewHolder?): Boolean {
        // Collapses the item to zero scale, the state the grow animation scales up from.
        holder!!.itemView.scaleX = 0f
        holder.itemView.scaleY = 0f
        if (rotationProvider != null) {
            holder.itemView.rotation = rotationProvider!!.getRotation()
        }
        return true
    }

    override fun b(holder: RecyclerView.ViewHolder?, position: Int) {
        // Grows back to full scale, staggered 50 ms per position, so position 4 waits 200 ms.
        ViewCompat.animate(holder!!.itemView)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(f())
                .setInterpolator(a)
                .setStartDelay(position.toLong() * 50)
                .setListener(a_2.b_2(holder))
                .start()
    }

    override fun r(item: RecyclerView.ViewHolder?) {
        if (rotationProvider != null) {
            item!!.itemView.rotation = rotationProvider!!.getRotation()
        }
    }
}
