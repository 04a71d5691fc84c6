/* Stand-in for the maker's common library: a group of views that fade in and out together. */
package com.pf.common.utility;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class FadeGroup {

    private final List<View> views;

    private FadeGroup(List<View> views) {
        this.views = views;
    }

    public static FadeGroup of(Collection<? extends View> views) {
        List<View> list = new ArrayList<>();
        for (View v : views) {
            if (v != null) {
                list.add(v);
            }
        }
        return new FadeGroup(Collections.unmodifiableList(list));
    }

    /** Sets the visibility of every view of the group. */
    public void setVisibility(int visibility) {
        for (View v : views) {
            v.setVisibility(visibility);
        }
    }
}
