package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.CacheProviders;
import com.pf.common.utility.PreferenceStore;

public final class NetworkCacheHelper
{
    /**
     * Changing this name points the helper at a different store and leaves the old entries behind.
     */
    private static final PreferenceStore cachePreference = new PreferenceStore("YMK_Network_Cache_Preference");

    public static CacheStatus getCacheStatus()
    {
        // The cast assumes the JSON provider's status helper returns a CacheStatus; anything else
        // throws ClassCastException.
        return (CacheStatus) CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.load();
    }

    public static void clearPreferences()
    {
        cachePreference.clear();
    }

    public static void resetCacheStatus()
    {
        // Clears only the status storage, not the preference store emptied by clearPreferences.
        CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getCache().clear();
    }
}
