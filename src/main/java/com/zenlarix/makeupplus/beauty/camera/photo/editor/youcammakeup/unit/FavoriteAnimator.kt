/*
 * Plays a short fade sequence on one of three favorite overlays (add, remove, delete) inside a
 * given root view, showing the overlay while it runs and hiding it afterwards. Each overlay is
 * wrapped in a private FavoriteButton that holds its container, Lottie view and label, and each
 * public play method picks a button and hands it a callback. Only the add path reports completion
 * to the caller: EndCallbackWrapper adapts AnimationEndListener to the button's own
 * AnimationCallback, while remove and delete pass a no-op.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R

class FavoriteAnimator(private val rootView: View) {
    /**
     * All views are looked up once, here, and the !! makes construction throw if any of the six
     * ids is absent from rootView.
     */
    private val addButton = FavoriteButton(
            rootView.findViewById<View>(R.id.addFavoriteContainer)!!,
            rootView.findViewById<LottieAnimationView>(R.id.addFavoriteAnimationView)!!,
            rootView.findViewById<TextView>(R.id.addFavoriteTextView)!!)
    private val removeButton = FavoriteButton(
            rootView.findViewById<View>(R.id.removeFavoriteContainer)!!,
            rootView.findViewById<LottieAnimationView>(R.id.removeFavoriteAnimationView)!!,
            rootView.findViewById<TextView>(R.id.removeFavoriteTextView)!!)
    private val deleteButton = FavoriteButton(
            rootView.findViewById<View>(R.id.deleteFavoriteContainer)!!,
            rootView.findViewById<LottieAnimationView>(R.id.deleteFavoriteAnimationView)!!,
            rootView.findViewById<TextView>(R.id.deleteFavoriteTextView)!!)

    /**
     * The callback runs when the add sequence ends, after the container has been hidden; pass
     * NO_OP_LISTENER when nothing needs to happen.
     */
    fun playAddAnimation(callback: AnimationEndListener) {
        addButton.playAnimation(EndCallbackWrapper(callback))
    }

    fun playRemoveAnimation() {
        removeButton.playAnimation(FavoriteButton.AnimatorFactory.NO_OP_CALLBACK)
    }

    fun playDeleteAnimation() {
        deleteButton.playAnimation(FavoriteButton.AnimatorFactory.NO_OP_CALLBACK)
    }

    companion object {
        @JvmField
        val NO_OP_LISTENER = object : AnimationEndListener {
            override fun onAddAnimationEnd() {
                // no-op
            }
        }
    }

    interface AnimationEndListener {
        fun onAddAnimationEnd()
    }

    /**
     * Lets the private FavoriteButton notify a caller-supplied AnimationEndListener using only its
     * own AnimationCallback type.
     */
    private class EndCallbackWrapper(private val callback: AnimationEndListener) : FavoriteButton.AnimationCallback {

        override fun onAnimationEnd() {
            callback.onAddAnimationEnd()
        }
    }

    /**
     * container is toggled between visible and gone, animationView's Lottie playback is started
     * alongside the set, and only textView's alpha is actually animated.
     */
    private class FavoriteButton(val container: View, val animationView: LottieAnimationView, private val textView: TextView) {
        companion object AnimatorFactory {
            val NO_OP_CALLBACK = object : AnimationCallback {
                override fun onAnimationEnd() {
                    // no-op
                }
            }

            /**
             * A pair where fromAlpha equals toAlpha keeps the alpha constant, acting as a hold
             * that lasts for the given duration.
             */
            private fun createAlphaAnimator(duration: Long, view: View, fromAlpha: Float, toAlpha: Float): Animator {
                return ObjectAnimator.ofFloat(
                        view,
                        View.ALPHA,
                        fromAlpha,
                        toAlpha
                ).setDuration(duration)
            }
        }

        fun playAnimation(callback: AnimationCallback) {
            val animatorSet = AnimatorSet()
            // The steps run one after another: a fade in from 0.3 to 1 over 231 ms, a hold at 1
            // for 759 ms, then a fade out over 330 ms, so the whole sequence lasts 1320 ms.
            animatorSet.playSequentially(
                    createAlphaAnimator(231, textView, 0.3f, 1f),
                    createAlphaAnimator(759, textView, 1f, 1f),
                    createAlphaAnimator(330, textView, 1f, 0f))

            animatorSet.addListener(object : AnimatorListenerAdapter() {
                // Showing the container and starting Lottie in the start callback keeps the
                // overlay, the Lottie playback and the text fade beginning together.
                override fun onAnimationStart(animation: Animator) {
                    container.visibility = View.VISIBLE
                    animationView.playAnimation()
                }

                // The container is hidden before the callback runs, so the callback always sees it
                // gone; AnimatorSet also delivers this end event after a cancel.
                override fun onAnimationEnd(animation: Animator) {
                    container.visibility = View.GONE
                    callback.onAnimationEnd()
                }
            })
            animatorSet.start()
        }

        interface AnimationCallback {
            fun onAnimationEnd()
        }
    }
}
