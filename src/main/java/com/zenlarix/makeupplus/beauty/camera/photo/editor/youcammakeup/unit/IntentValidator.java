/*
 * Checks that an incoming intent carries something to act on. It must be non-null, have extras or
 * data, and hold either a download category id extra or a data URI recognized as an action URL.
 * For example, an intent whose only content is an action URL as data passes, while one with
 * unrelated extras and no data fails.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.content.Intent;
import android.net.Uri;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.pf.common.utility.Log;

public class IntentValidator {
    public static boolean isValidIntent(Intent intent, String logTag) {
        if (intent == null) {
            Log.debug(logTag, "[onNewIntent] intent is null or intent extras is null, not valid");
            return false;
        }

        if (intent.getExtras() == null && intent.getData() == null) {
            Log.debug(logTag, "[onNewIntent] intent is null or intent extras is null, not valid");
            return false;
        }

        if (!intent.hasExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID") && !hasActionUrl(intent)) {
            Log.debug(logTag, "[onNewIntent] intent didn't contain CategoryID");
            return false;
        }
        return true;
    }


    private static boolean hasActionUrl(Intent intent) {
        Uri uri = intent.getData();
        // Null data counts as having no action URL.
        return uri != null && ActionUrlHelper.isActionUrl(uri.toString());
    }
}
