/*
 * Builds the view animations used across the UI: plain fades, slides by the view's own height, a
 * fade with a scale bounce, and a shake that rocks a view about its centre. Fades and slides are
 * old-style view Animations started on the view, while fadeAndBounce and shakeFromCenter return
 * property Animators that the caller must start. addScaleAnimations is the shared step that joins
 * equal scaleX and scaleY animators to whatever an AnimatorSet.Builder is playing, and
 * ShakeAnimator chains its rotation steps through it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;

public final class ViewAnimationUtils {

    /**
     * Alpha keyframes for fadeAndBounce: fully transparent to opaque.
     */
    private static final float[] FADE_ALPHAS = new float[]{0f, 1f};
    /**
     * Scale keyframes for fadeAndBounce: the view jumps to 1.3, swells to 1.5 and settles at
     * normal size, spread evenly over the duration.
     */
    private static final float[] BOUNCE_SCALES = new float[]{1.3f, 1.5f, 1f};

    public static Animation createSlideAnimation(SlideDirection direction){
        return SlideDirection.createSlideAnimation(direction);
    }


    /**
     * Defaults to 200 ms; the overload that takes a duration sets any other length.
     */
    public static Animation fadeInAnimation(){
        return fadeInAnimation(200);
    }

    public static Animation fadeInAnimation(long duration){
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(duration);
        return fadeIn;
    }

    public static Animation fadeOutAnimation(){
        return fadeOutAnimation(200);
    }

    public static Animation fadeOutAnimation(long duration){
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(duration);
        return fadeOut;
    }

    /**
     * Alpha, scaleX and scaleY all start together and share one duration, because the builder ties
     * the scale animators to the fade. The view is not touched until the caller starts the
     * returned set.
     */
    public static Animator fadeAndBounce(final View view, final long duration) {
        final Animator fadeIn = ObjectAnimator.ofFloat(view, "alpha", FADE_ALPHAS);
        AnimatorSet set = new AnimatorSet().setDuration(duration);
        addScaleAnimations(set.play(fadeIn), view, BOUNCE_SCALES);
        return set;
    }

    /**
     * With one value, as in the shake, each animator runs from the view's current scale to that
     * value; with several values they are keyframes. Chaining with() makes both scales start
     * together with the builder's anchor animator.
     */
    public static void addScaleAnimations(final AnimatorSet.Builder builder, final View view, final float... scales) {
        final Animator scaleX = ObjectAnimator.ofFloat(view, "scaleX", scales);
        final Animator scaleY = ObjectAnimator.ofFloat(view, "scaleY", scales);
        builder.with(scaleX).with(scaleY);
    }

    /**
     * The pivot is set now and on every layout pass until the shake ends, so rotation and scale
     * stay centred if the size changes. A 200 px wide view gets pivot x 100, and before the first layout the width is
     * 0 and so is the pivot.
     */
    public static Animator shakeFromCenter(final View view){

        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final float centreX = view.getWidth() * 0.5f;
                final float centreY = view.getHeight() * 0.5f;
                view.setPivotX(centreX);
                view.setPivotY(centreY);
            }
        };

        // Running the listener once now sets the pivot before the shake's first frame, instead of
        // waiting for the next layout.
        listener.onGlobalLayout();
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        final Animator shake = new ShakeAnimator(view).createShake();
        shake.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the listener when the shake ends, which also happens on cancel, stops
                // it from re-centring the pivot on every later layout.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            }
        });
        return shake;
    }

    /**
     * Any running view animation is cleared first, so the new one starts from the view's resting
     * state; a null view is ignored. The resource is loaded with the Globals instance as context.
     */
    public static void playAnimation(final View view, int animResId){
        if(view == null){
            return;
        }

        view.clearAnimation();
        final Animation animation = AnimationUtils.loadAnimation(Globals.getInstance(), animResId);

        view.startAnimation(animation);
    }

    public static void showWithFade(final View view, final long duration){
        // Visibility is set before the fade starts, so the view is drawn while it fades in.
        view.setVisibility(View.VISIBLE);
        view.clearAnimation();
        view.startAnimation(fadeInAnimation(duration));
    }

    public static void hideWithFade(final View view, final long duration){
        // The view turns INVISIBLE at once and keeps its layout space; the running view animation
        // still draws it while the fade-out plays.
        view.setVisibility(View.INVISIBLE);
        view.clearAnimation();
        view.startAnimation(fadeOutAnimation(duration));
    }

    /**
     * Empty AnimationListener, so callers override only the callbacks they need.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener{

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
     * Each direction moves only vertically, in fractions of the view's own height: 1 is one height
     * below the resting place and -1 is one height above it.
     */
    public enum SlideDirection {
        UP_IN(){
            @Override
            protected Animation createTranslation() {
                // Starts one height below and rises into place.
                return new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            }
        },
        DOWN_IN(){
            @Override
            protected Animation createTranslation() {
                // Starts one height above and drops into place.
                return new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, -1f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            }
        },
        UP_OUT(){
            @Override
            protected Animation createTranslation() {
                // Leaves by rising one height above the resting place.
                return new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f);
            }
        },
        DOWN_OUT(){
            @Override
            protected Animation createTranslation() {
                // Leaves by sinking one height below the resting place.
                return new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 1f);
            }
        };

        protected abstract Animation createTranslation();


        /**
         * Every slide lasts 300 ms; a null direction throws NullPointerException.
         */
        public static Animation createSlideAnimation(SlideDirection direction){
            final Animation animation = direction.createTranslation();
            animation.setDuration(300);
            return animation;
        }
    }

    private static class ShakeAnimator {
        private final View view;

        private ShakeAnimator(View view) {
            this.view = view;
        }

        /**
         * Animates alpha and scale from their current values back to 1; if the view is already
         * opaque and at normal size, nothing changes and the step just fills the duration.
         */
        private Animator createFadeIn(final long duration) {
            AnimatorSet set = new AnimatorSet();
            Animator fadeIn = ObjectAnimator.ofFloat(view, "alpha", new float[] {1f});
            addScaleAnimations(set.play(fadeIn), view, 1f);
            return set.setDuration(duration);
        }

        /**
         * Rotates to an absolute angle in degrees while scaling to scale, both starting from the
         * view's current values.
         */
        private Animator createRotation(final long duration, final float rotation, float scale) {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(view, "rotation", new float[] {rotation});
            addScaleAnimations(set.play(rotationAnimator), view, scale);
            return set.setDuration(duration);
        }

        /**
         * Eight rotation steps rock the view through -9, 0, 9, 0, -9, 0, 9, 0 degrees at 1.1
         * scale, and the last step shrinks it back to 1.0. The steps take 150 + 6×100 + 150 = 900
         * ms, then createFadeIn adds 3400 ms, so the whole shake runs 4300 ms before
         * onAnimationEnd fires.
         */
        private Animator createShake() {
            AnimatorSet shake = new AnimatorSet();
            shake.playSequentially(
                    createRotation(150, -9.0f, 1.1f),
                    createRotation(100, 0, 1.1f),
                    createRotation(100, 9.0f, 1.1f),
                    createRotation(100, 0, 1.1f),
                    createRotation(100, -9.0f, 1.1f),
                    createRotation(100, 0, 1.1f),
                    createRotation(100, 9.0f, 1.1f),
                    createRotation(150, 0, 1.0f),
                    createFadeIn(3400)
            );

            // Set on the whole set, the linear interpolator passes to every child animator, so
            // each step moves at constant speed.
            shake.setInterpolator(new LinearInterpolator());
            return shake;
        }
    }
}
