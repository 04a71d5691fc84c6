/*
 * Holds an on/off flag and a list of look guids in their own preference file, read through a new
 * PreferenceStore on each call. The guid list is kept as a JSON string array. getGuids returns an
 * empty list when the value is empty, malformed or parses to null, so callers never get null.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed list of look guids that replaces the downloaded looks in the look panel when enabled.
 */
public final class LookListPreference {

    static final String NAME = "LOOK_LIST_PREFERENCE";
    private static final String KEY_ENABLED = "ENABLED";
    private static final String KEY_GUIDS = "GUIDS";

    private static final LookListPreference INSTANCE = new LookListPreference();

    private LookListPreference() {
    }

    public static LookListPreference getInstance() {
        return INSTANCE;
    }

    private static com.pf.common.utility.PreferenceStore store() {
        return new com.pf.common.utility.PreferenceStore(NAME);
    }

    public boolean isEnabled() {
        return store().getBoolean(KEY_ENABLED, false);
    }

    public List<String> getGuids() {
        String json = store().getString(KEY_GUIDS, "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            // Gson builds an ArrayList for a List type, so the caller may change the returned list
            // without touching the stored value.
            List<String> guids = new Gson().fromJson(json, new TypeToken<List<String>>() {
            }.getType());
            return guids != null ? guids : new ArrayList<String>();
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }
}
