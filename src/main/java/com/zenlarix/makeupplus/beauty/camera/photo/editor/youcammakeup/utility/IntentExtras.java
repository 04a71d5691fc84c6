/*
 * Reads a string extra and falls back to the caller's default when no bundle exists or the key is
 * absent; the Activity overload takes the bundle from the launching intent and passes it on.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.os.Bundle;

public class IntentExtras
{
    public static String getStringExtra(Bundle bundle, String key, String defValue)
    {
        if( bundle != null )
        {
            defValue = bundle.getString(key, defValue);
        }
        return defValue;
    }

    public static String getStringExtra(Activity activity, String key, String defValue)
    {
        // Only the intent is checked here; a null from getExtras() reaches the Bundle overload,
        // which returns defValue.
        if( activity.getIntent() != null )
        {
            defValue = getStringExtra(activity.getIntent().getExtras(), key, defValue);
        }
        return defValue;
    }
}
