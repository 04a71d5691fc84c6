package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks which of the given views are visible inside a container. A view counts as visible when
 * it and the container are shown and part of it lies inside the container's visible area on the
 * screen. The result changes only on update.
 */
public final class VisibilityTracker {
    private View container;
    private final List<View> views = new ArrayList<>();
    private final Set<View> visibleViews = new LinkedHashSet<>();

    public VisibilityTracker(View container, View... views) {
        this.container = container;
        for (View view : views) {
            if (view != null) {
                this.views.add(view);
            }
        }
    }

    /** Works out again which views are visible. */
    public void update() {
        visibleViews.clear();
        if (container == null || !container.isShown()) {
            return;
        }
        final Rect containerRect = new Rect();
        if (!container.getGlobalVisibleRect(containerRect)) {
            return;
        }
        final Rect viewRect = new Rect();
        for (View view : views) {
            if (view.isShown() && view.getGlobalVisibleRect(viewRect) && Rect.intersects(containerRect, viewRect)) {
                visibleViews.add(view);
            }
        }
    }

    /** Whether the view was visible at the last update. */
    public boolean isVisible(View view) {
        return view != null && visibleViews.contains(view);
    }

    /** The views visible at the last update, in the order they were given. */
    public Set<View> getVisibleViews() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(visibleViews));
    }

    /** Drops the container and the views; nothing counts as visible afterwards. */
    public void release() {
        container = null;
        views.clear();
        visibleViews.clear();
    }
}
