package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import android.text.TextUtils;

/**
 * Joins the values of a list parameter into one query value, separated by commas with no spaces.
 */
public final class CollectionJoiner {

    private CollectionJoiner() {
    }

    /**
     * ["a", "b"] gives "a,b"; an empty collection gives "". A null element is written as "null".
     */
    public static String join(Iterable<?> values) {
        return TextUtils.join(",", values);
    }
}
