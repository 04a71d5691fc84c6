package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.app.Activity;
import android.content.Intent;

/**
 * The back target of a screen: the Intent its starter put under the BACK_TARGET_INTENT extra, to
 * be started when the screen is left.
 */
public final class NavigationHelper {
    private NavigationHelper() {
    }

    public static boolean hasBackTarget(Activity activity) {
        return getBackTargetIntent(activity) != null;
    }

    /** The back target Intent, or null when the screen has none. */
    public static Intent getBackTargetIntent(Activity activity) {
        final Intent intent = activity == null ? null : activity.getIntent();
        if (intent == null) {
            return null;
        }
        return intent.getParcelableExtra(activity.getString(R.string.BACK_TARGET_INTENT));
    }
}
