package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.content.Intent;

/**
 * Reads extras of the intent an activity was started with.
 */
public final class ActivityIntents {

    private ActivityIntents() {
    }

    /** The string extra, or the fallback when the activity, its intent or the extra is missing. */
    public static String getString(Activity activity, String key, String fallback) {
        final Intent intent = activity != null ? activity.getIntent() : null;
        final String value = intent != null ? intent.getStringExtra(key) : null;
        return value != null ? value : fallback;
    }
}
