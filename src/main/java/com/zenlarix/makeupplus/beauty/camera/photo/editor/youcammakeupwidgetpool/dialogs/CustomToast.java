/*
 * Shows a short message in a borderless, transparent dialog over an activity and fades it out
 * after a given number of milliseconds or when touched. The nested controller keeps at most one
 * toast alive. It hides the previous toast before the static factory builds a new one, which
 * creates the dialog, inflates the layout and wires touch-to-hide. Show and hide are both posted
 * to one Handler, so they run in call order. The show step arms a delayed hide, and hide acts only
 * while that delayed runnable is still set, so a second hide does nothing.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.utility.DimensionUtils;

public class CustomToast {
    /**
     * Holds the current toast so that each show replaces the previous one instead of stacking on
     * it; the background color is read once, when the controller is built.
     */
    public static class CustomToastController {
        private String text = null;
        private CustomToast toast = null;

        private final int backgroundColor = DimensionUtils.getColor(R.color.alert_dialog_background_color_pink);
        /**
         * Zero means no resource, so showWithResId passes the still-null text field on to
         * showText.
         */
        private final int textResId;

        public CustomToastController(int resourceId) {
            textResId = resourceId;
        }

        public CustomToastController() {
            textResId = 0;
        }

        /**
         * The field is cleared right away so a later call does nothing, while the hide itself runs
         * later on the toast's handler.
         */
        private void dismissToast() {
            if (toast == null) {
                return;
            }
            toast.hide();
            toast = null;
        }

        public void showWithResId(Activity activity, int duration, boolean aligned) {
            dismissToast();

            // The string is resolved once and cached in the text field, and later calls reuse it.
            if (textResId > 0 && text == null) {
                text = activity.getResources().getString(textResId);
            }

            showText(activity, text, duration, aligned);
        }

        public void showText(Activity activity, String string, int duration, boolean aligned) {
            dismissToast();

            toast = CustomToast.create(activity, string, duration, aligned, backgroundColor);

            toast.show();
        }
    }

    private Handler handler = null;
    private Dialog dialog = null;
    private View toastView = null;

    /**
     * Delay in milliseconds between the dialog showing and the automatic hide, passed straight to
     * postDelayed.
     */
    private int durationMillis = 0;

    /**
     * Set when the posted show step runs and cleared by the first hide; hide treats it as the
     * "still showing" flag.
     */
    private Runnable hideRunnable = null;

    private CustomToast() {
        // The Handler is bound to the creating thread's looper, so show and hide run there in the
        // order they were posted.
        handler = new Handler();
    }

    public void hide() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hideRunnable != null) {
                    // Cancels the pending timed hide so that a touch-triggered hide is not
                    // followed by a second one.
                    handler.removeCallbacks(hideRunnable);
                    hideRunnable = null;

                    if (dialog.isShowing()) {
                        // Fades the view from opaque to clear over 300 ms; the dialog is dismissed
                        // only when the fade ends.
                        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                        animation.setDuration(300);

                        toastView.setAnimation(animation);
                        toastView.startAnimation(animation);

                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                dialog.dismiss();
                                dialog = null;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                }
            }
        });
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.show();

                hideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                };

                handler.postDelayed(hideRunnable, durationMillis );
            }
        });
    }

    public static CustomToast create(Activity activity, CharSequence text, int duration, boolean aligned, int backgroundColor) {
        final CustomToast toast = new CustomToast();
        toast.durationMillis = duration;
        toast.dialog = createDialog(activity);

        View view = LayoutInflater.from(activity).inflate(R.layout.simple_custom_toast, null);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toast.hide();
                // Any touch on the toast view starts the hide, and the event is consumed.
                return true;
            }
        });

        // A value of -1 leaves the layout's own background unchanged.
        if (backgroundColor != -1) {
            view.findViewById(R.id.dialog_background).setBackgroundColor(backgroundColor);
        }

         TextView hintTextView = (TextView) view.findViewById(R.id.hintTextView);
        hintTextView.setText(text);
        if (aligned) {
            // Aligned text is left-justified; otherwise the layout's gravity is kept.
            hintTextView.setGravity(Gravity.LEFT);
        }

        toast.toastView = view;
        toast.dialog.setContentView(view);
        return toast;
    }

    private static Dialog createDialog(Activity activity) {
        // The dialog theme is chosen to match whether the activity window is full-screen.
        int themeId = isFullScreen(activity.getWindow()) ? R.style.FullScreenWindow : R.style.NonFullScreenWindow;
        Dialog dialog = new Dialog(activity, themeId) {
            @Override
            public void dismiss() {
                super.dismiss();
            }
        };

        Window window = dialog.getWindow();

        if (window != null) {
            // requestFeature has to come before content is set, and create sets the content only
            // afterwards.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dialog;
    }

    public static boolean isFullScreen(Window window) {
        // Masks the FLAG_FULLSCREEN bit out of the window's layout flags; any nonzero result means
        // full-screen.
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
    }
}
