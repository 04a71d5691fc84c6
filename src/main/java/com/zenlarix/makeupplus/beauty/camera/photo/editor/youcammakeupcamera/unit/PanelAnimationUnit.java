package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.unit;

import android.app.Activity;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.lang.ref.WeakReference;

/**
 * Slides a camera panel in from below and out again. While the panel is shown the activity's
 * bottom container is hidden; it comes back when the panel leaves, unless the caller says the
 * screen runs without it.
 */
public final class PanelAnimationUnit {

    private static final long DURATION_MS = 250L;

    private final WeakReference<Activity> activityRef;
    private final View contentView;

    public PanelAnimationUnit(Activity activity, View contentView) {
        this.activityRef = new WeakReference<>(activity);
        this.contentView = contentView;
    }

    /**
     * Moves the panel below its place, ready for {@link #enter}.
     */
    public void prepareEnter(float panelHeight) {
        contentView.animate().cancel();
        contentView.setTranslationY(panelHeight);
    }

    /**
     * Slides the panel up into place, then runs onEntered.
     *
     * @param withoutBottomContainer true when the bottom container is already gone, so it is not
     *                               touched
     */
    public void enter(float panelHeight, final Runnable onEntered, boolean withoutBottomContainer) {
        if (!withoutBottomContainer) {
            setBottomContainerVisible(false);
        }
        contentView.animate().cancel();
        contentView.setTranslationY(panelHeight);
        contentView.animate()
                .translationY(0)
                .setDuration(DURATION_MS)
                .withEndAction(onEntered)
                .start();
    }

    /**
     * Slides the panel down out of sight, shows the bottom container again unless the screen runs
     * without it, then runs onExited.
     */
    public void exit(float panelHeight, final Runnable onExited, final boolean withoutBottomContainer) {
        contentView.animate().cancel();
        contentView.animate()
                .translationY(panelHeight)
                .setDuration(DURATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!withoutBottomContainer) {
                            setBottomContainerVisible(true);
                        }
                        if (onExited != null) {
                            onExited.run();
                        }
                    }
                })
                .start();
    }

    /**
     * The panel's height may have changed: a panel out of its place (not yet entered, or slid out)
     * is kept just below it at the new height; a shown panel stays where it is.
     */
    public void triggerLayoutHeightChanged(float panelHeight) {
        if (contentView.getTranslationY() != 0) {
            contentView.setTranslationY(panelHeight);
        }
    }

    private void setBottomContainerVisible(boolean visible) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        final View bottomContainer = activity.findViewById(R.id.bottomContainer);
        if (bottomContainer != null) {
            bottomContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
