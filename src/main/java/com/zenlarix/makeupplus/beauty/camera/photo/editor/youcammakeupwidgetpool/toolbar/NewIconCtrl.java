package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tap animation of the icons of the makeup menu inside one window, and puts the icons
 * back to rest when the menu's state changes.
 */
public class NewIconCtrl {

    private static final long DURATION_MILLIS = 200L;
    private static final float PRESSED_SCALE = 0.8f;

    private final View root;
    private final List<View> animated = new ArrayList<>();

    /**
     * @param root the window's decor view; only icons inside it are animated
     */
    public NewIconCtrl(View root) {
        this.root = root;
    }

    /**
     * Shrinks the tapped item's icon and lets it spring back; an animated drawable restarts from
     * its first frame. A null view or a view of another window is ignored.
     */
    public void playIconAnimation(View view) {
        if (view == null || view.getRootView() != root) {
            return;
        }

        final View found = view.findViewById(R.id.makeup_menu_item_icon);
        final View icon = found != null ? found : view;

        if (icon instanceof ImageView) {
            final Drawable drawable = ((ImageView) icon).getDrawable();
            if (drawable instanceof AnimationDrawable) {
                final AnimationDrawable ad = (AnimationDrawable) drawable;
                ad.stop();
                ad.selectDrawable(0);
                ad.start();
            }
        }

        icon.animate().cancel();
        icon.setScaleX(PRESSED_SCALE);
        icon.setScaleY(PRESSED_SCALE);
        icon.animate().scaleX(1f).scaleY(1f).setDuration(DURATION_MILLIS).start();

        if (!animated.contains(icon)) {
            animated.add(icon);
        }
    }

    /**
     * Stops every icon animation started here and shows the icons at their normal size.
     */
    public void reset() {
        for (View icon : animated) {
            icon.animate().cancel();
            icon.setScaleX(1f);
            icon.setScaleY(1f);
        }
        animated.clear();
    }
}
