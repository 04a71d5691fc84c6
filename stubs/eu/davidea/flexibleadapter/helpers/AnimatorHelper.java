/* Stand-in for FlexibleAdapter 5 (eu.davidea): the served build of the library needs androidx,
 * while this app runs on the support library's RecyclerView. Builds the animators a row runs as it
 * scrolls into view. */
package eu.davidea.flexibleadapter.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public final class AnimatorHelper {

    private AnimatorHelper() {
    }

    /**
     * Fades the view in from the given alpha.
     */
    public static void alphaAnimator(List<Animator> animators, View view, float alphaFrom) {
        view.setAlpha(0f);
        animators.add(ObjectAnimator.ofFloat(view, "alpha", alphaFrom, 1f));
    }

    /**
     * Slides the view in from the left by a share of the list's width.
     *
     * @param percent share of the RecyclerView's width, 0 to 1
     */
    public static void slideInFromLeftAnimator(List<Animator> animators, View view, RecyclerView recyclerView, float percent) {
        animators.add(ObjectAnimator.ofFloat(view, "translationX", -recyclerView.getLayoutManager().getWidth() * percent, 0f));
    }
}
