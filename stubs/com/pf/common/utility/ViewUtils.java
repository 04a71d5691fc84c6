/*
 * Stand-in for the maker's common library: a group of views handled together (visibility,
 * enabled state and so on). A group holds views and view ids; ids are looked up in the group's
 * root (an activity, a view or a fragment's view) each time the group is used, so a group may be
 * made before its views exist.
 */
package com.pf.common.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ViewUtils implements Iterable<View> {

    private static final long FADE_MILLIS = 200L;
    private static final float DIMMED_ALPHA = 0.3f;

    /** Work done on each view of a group. */
    public interface ViewAction {
        void apply(View view);
    }

    /** Sets something on each view of a group. */
    public interface ViewSetter {
        void set(View view);
    }

    /** Sets something on each view of a group. */
    public interface Setter {
        void set(View view);
    }

    /**
     * Dims the views around an anchor view (show), and brings them back (dismiss).
     */
    public static final class Highlight {

        private final View anchor;
        private final ViewUtils around;

        Highlight(View anchor, ViewUtils around) {
            this.anchor = anchor;
            this.around = around;
        }

        public void show() {
            for (View v : around) {
                if (v != anchor) {
                    v.setAlpha(DIMMED_ALPHA);
                }
            }
            if (anchor != null) {
                anchor.setAlpha(1f);
                anchor.bringToFront();
            }
        }

        public void dismiss() {
            for (View v : around) {
                v.setAlpha(1f);
            }
        }
    }

    private final Object root;
    private final Object[] items;
    private boolean animate;

    private ViewUtils(Object root, Object[] items) {
        this.root = root;
        this.items = items == null ? new Object[0] : items.clone();
    }

    // ---- making groups ----

    public static ViewUtils of(View... views) {
        return new ViewUtils(null, views);
    }

    public static ViewUtils of(Iterable<? extends View> views) {
        return new ViewUtils(null, new Object[]{views});
    }

    public static ViewUtils of(View root, int... ids) {
        return new ViewUtils(root, boxed(ids));
    }

    public static ViewUtils of(Activity root, int... ids) {
        return new ViewUtils(root, boxed(ids));
    }

    public static ViewUtils a(View... views) {
        return of(views);
    }

    public static ViewUtils a(Iterable<? extends View> views) {
        return of(views);
    }

    /** Views, and ids looked up in the root. */
    public static ViewUtils a(View root, Object... viewsAndIds) {
        return new ViewUtils(root, viewsAndIds);
    }

    /** Views, and ids looked up in the activity. */
    public static ViewUtils a(Activity root, Object... viewsAndIds) {
        return new ViewUtils(root, viewsAndIds);
    }

    public static ViewUtils select(View root, Object... viewsAndIds) {
        return new ViewUtils(root, viewsAndIds);
    }

    public static ViewUtils wrap(View... views) {
        return of(views);
    }

    public static ViewUtils group(View... views) {
        return of(views);
    }

    public static ViewUtils groupById(View root, int... ids) {
        return of(root, ids);
    }

    public static ViewUtils findViews(View root, int... ids) {
        return of(root, ids);
    }

    public static ViewUtils findViews(Activity root, int... ids) {
        return of(root, ids);
    }

    public static ViewUtils forViews(View root, int... ids) {
        return of(root, ids);
    }

    public static ViewUtils getViewsById(Activity root, int... ids) {
        return of(root, ids);
    }

    /** Ids looked up in the fragment's view whenever the group is used. */
    public static ViewUtils create(Fragment root, Integer... ids) {
        return new ViewUtils(root, ids);
    }

    public static Highlight highlight(Activity activity, View anchor, int... aroundIds) {
        return new Highlight(anchor, of(activity, aroundIds));
    }

    // ---- single views ----

    public static View find(View root, int id) {
        return root == null ? null : root.findViewById(id);
    }

    public static View find(Activity root, int id) {
        return root == null ? null : root.findViewById(id);
    }

    public static View findView(View root, int id) {
        return find(root, id);
    }

    public static View findView(Activity root, int id) {
        return find(root, id);
    }

    public static View viewOf(View root, int id) {
        return find(root, id);
    }

    // ---- the group ----

    private static Object[] boxed(int[] ids) {
        Object[] boxed = new Object[ids == null ? 0 : ids.length];
        for (int i = 0; i < boxed.length; i++) {
            boxed[i] = ids[i];
        }
        return boxed;
    }

    private View lookUp(int id) {
        if (root instanceof Activity) {
            return ((Activity) root).findViewById(id);
        }
        if (root instanceof View) {
            return ((View) root).findViewById(id);
        }
        if (root instanceof Fragment) {
            View v = ((Fragment) root).getView();
            return v == null ? null : v.findViewById(id);
        }
        return null;
    }

    private void collect(Object item, List<View> out) {
        if (item instanceof View) {
            out.add((View) item);
        } else if (item instanceof Integer) {
            View v = lookUp((Integer) item);
            if (v != null) {
                out.add(v);
            }
        } else if (item instanceof Object[]) {
            for (Object o : (Object[]) item) {
                collect(o, out);
            }
        } else if (item instanceof Iterable) {
            for (Object o : (Iterable<?>) item) {
                collect(o, out);
            }
        }
    }

    /** The views of the group now; ids whose views are missing are left out. */
    private List<View> views() {
        List<View> out = new ArrayList<>();
        for (Object item : items) {
            collect(item, out);
        }
        return out;
    }

    @Override
    public Iterator<View> iterator() {
        return Collections.unmodifiableList(views()).iterator();
    }

    /** Whether show and hide fade the views. */
    public ViewUtils setAnimate(boolean animate) {
        this.animate = animate;
        return this;
    }

    public ViewUtils setVisibility(int visibility) {
        for (View v : views()) {
            if (animate && visibility == View.VISIBLE && v.getVisibility() != View.VISIBLE) {
                v.setAlpha(0f);
                v.setVisibility(View.VISIBLE);
                v.animate().alpha(1f).setDuration(FADE_MILLIS).start();
            } else if (animate && visibility != View.VISIBLE && v.getVisibility() == View.VISIBLE) {
                v.animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(() -> {
                    v.setVisibility(visibility);
                    v.setAlpha(1f);
                }).start();
            } else {
                v.setVisibility(visibility);
            }
        }
        return this;
    }

    public ViewUtils setState(int visibility) {
        return setVisibility(visibility);
    }

    public ViewUtils a(int visibility) {
        return setVisibility(visibility);
    }

    public ViewUtils show() {
        return setVisibility(View.VISIBLE);
    }

    public ViewUtils hide() {
        return setVisibility(View.GONE);
    }

    public ViewUtils hideAll() {
        return hide();
    }

    public ViewUtils b() {
        return hide();
    }

    public ViewUtils setEnabled(boolean enabled) {
        for (View v : views()) {
            v.setEnabled(enabled);
        }
        return this;
    }

    public ViewUtils setPressed(boolean pressed) {
        for (View v : views()) {
            v.setPressed(pressed);
        }
        return this;
    }

    public ViewUtils setClickable(boolean clickable) {
        for (View v : views()) {
            v.setClickable(clickable);
        }
        return this;
    }

    public ViewUtils forEach(ViewAction... actions) {
        for (View v : views()) {
            for (ViewAction action : actions) {
                action.apply(v);
            }
        }
        return this;
    }

    public ViewUtils apply(ViewSetter... setters) {
        for (View v : views()) {
            for (ViewSetter setter : setters) {
                setter.set(v);
            }
        }
        return this;
    }

    public ViewUtils a(Setter... setters) {
        for (View v : views()) {
            for (Setter setter : setters) {
                setter.set(v);
            }
        }
        return this;
    }
}
