/*
 * Draws a bitmap bubble centered where a finger goes down, with a bounce-style scale animation and
 * a short vibration. bubbleRect is written by showAt and by the animator listener and read by
 * onDraw, while anchorRect keeps the full-size rectangle that the scaling is measured from. Each
 * touch restarts two timers on the handler: after 1.5 s the bubble is hidden, and after 3.5 s the
 * idle step stops the vibration and animation and tells bubbleUnit it is idle. Detaching from the
 * window cancels both timers and runs the idle step at once.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.foundation;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.utility.ImageSaver;

public class FoundationBubbleView extends View {
    private final RectF anchorRect = new RectF();
    private final RectF bubbleRect = new RectF();

    private Bitmap bubbleBitmap;

    /**
     * Scale goes 1.5, 1.0, 1.2, 0.8 over 300 ms, then the settle animator bounces it back to 1.0.
     */
    private final ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1.5f, 1.0f, 1.2f, 0.8f).setDuration(300);
    private final ValueAnimator settleAnimator = ValueAnimator.ofFloat(0.8f, 1.0f).setDuration(200);
    private final AnimatorSet animatorSet = new AnimatorSet();

    final Handler handler = new Handler();
    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            if (vibrator != null) {
                vibrator.cancel();
            }
            animatorSet.cancel();
            if (bubbleUnit != null) {
                bubbleUnit.onBubbleIdle();
            }
            invalidate();
        }
    };

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            showing = false;
            invalidate();
        }
    };

    private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            final float scale = (float)animation.getAnimatedValue();

            float sizeFactor = (1f - scale);
            // Shrinks or grows around the center: for a 100 px bitmap at scale 0.8, the factor is
            // 0.2, so left moves in by 10 and the width is 80.
            float offW = sizeFactor * bubbleBitmap.getWidth() / 2;
            float offH = sizeFactor * bubbleBitmap.getHeight() / 2;
            bubbleRect.left = anchorRect.left + offW;
            bubbleRect.top = anchorRect.top + offH;
            bubbleRect.right = bubbleRect.left + scale * bubbleBitmap.getWidth();
            bubbleRect.bottom = bubbleRect.top + scale * bubbleBitmap.getHeight();

            invalidate();
        }
    };

    /**
     * Android reads this as wait 0, vibrate 100 ms, pause 200 ms, vibrate 100 ms; a repeat index
     * of -1 plays it once.
     */
    private static final long[] vibratePattern = new long[] {
        0, 100, 200, 100
    };

    private boolean showing;
    private Vibrator vibrator;
    FoundationBubbleUnit bubbleUnit;

    public FoundationBubbleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoundationBubbleView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor, setup stops here, leaving the bitmap and vibrator null.
        if (isInEditMode()) {
            return;
        }

        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        bubbleBitmap = ImageSaver.loadBitmap(getResources(), R.drawable.pad);

        scaleAnimator.addUpdateListener(updateListener);
        // A null interpolator makes the ValueAnimator run linearly between the keyframes.
        scaleAnimator.setInterpolator(null);
        settleAnimator.addUpdateListener(updateListener);
        settleAnimator.setInterpolator(new BounceInterpolator());
        animatorSet.playSequentially(scaleAnimator, settleAnimator);
    }

    /**
     * Shows the bubble where the finger goes down and consumes that event.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            showAt(ev);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private void showAt(final MotionEvent ev) {
        bubbleRect.left = ev.getX() - bubbleBitmap.getWidth() / 2f;
        bubbleRect.top = ev.getY() - bubbleBitmap.getHeight() / 2f;
        bubbleRect.right = bubbleRect.left + bubbleBitmap.getWidth();
        bubbleRect.bottom = bubbleRect.top + bubbleBitmap.getHeight();
        // The full-size rectangle, centered on the touch point, that the animator scales from.
        anchorRect.set(bubbleRect);

        showing = true;

        // Cancelling first makes a touch during an animation restart it from 1.5.
        animatorSet.cancel();
        animatorSet.start();
        vibrator.vibrate(vibratePattern, -1);

        if (bubbleUnit != null) {
            bubbleUnit.dispose();
        }

        // Removing before posting keeps only one pending hide, so rapid taps push the hide back.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 1500);

        handler.removeCallbacks(idleRunnable);
        handler.postDelayed(idleRunnable, 3500);
    }

    void dismiss() {
        // Runs the idle step at once, on the calling thread.
        idleRunnable.run();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (showing) {
            // A null source rectangle draws the whole bitmap, scaled into the current bubbleRect.
            canvas.drawBitmap(bubbleBitmap, null, bubbleRect, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Timers are removed first, so neither runs after the view has left the window.
        handler.removeCallbacks(hideRunnable);
        handler.removeCallbacks(idleRunnable);
        showing = false;
        dismiss();
        super.onDetachedFromWindow();
    }
}
