/* Stand-in for the maker's common library: view fade animations. */
package com.pf.common.utility;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class ViewAnimationUtils {

    private static final long FADE_MILLIS = 300L;

    /**
     * Animation listener whose methods do nothing; override the ones needed.
     */
    public abstract static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Animation listener whose methods do nothing; override the ones needed.
     */
    public abstract static class AnimationAdapter extends AnimationListenerAdapter {
    }

    private ViewAnimationUtils() {
    }

    public static Animation createFadeInAnimation() {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(FADE_MILLIS);
        return animation;
    }

    /**
     * Shows the view and fades it in.
     */
    public static void fadeIn(View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.startAnimation(createFadeInAnimation());
    }
}
