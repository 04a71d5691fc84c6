/*
 * Keeps the campaign event as a Gson JSON string under one key in a preference store that is
 * opened lazily. Writing null stores "", which reads back as no event. getEvent parses the JSON on
 * every call, and returns null for an empty or unreadable value. hasEvent and getEventId are built
 * on getEvent.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;

/**
 * The brand campaign event the app was launched for, kept until another one replaces it.
 */
public final class EventPreference {

    private static final String NAME = "EVENT_PREFERENCE";
    private static final String KEY_EVENT = "EVENT";

    private static final EventPreference INSTANCE = new EventPreference();

    private final Gson gson = new Gson();
    private com.pf.common.utility.PreferenceStore store;

    private EventPreference() {
    }

    public static EventPreference getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so concurrent first calls create only one store.
     */
    private synchronized com.pf.common.utility.PreferenceStore store() {
        if (store == null) {
            store = new com.pf.common.utility.PreferenceStore(NAME);
        }
        return store;
    }

    public void setEvent(EventUnit.Event event) {
        store().putString(KEY_EVENT, event != null ? gson.toJson(event) : "");
    }

    /** The stored event, or null when there is none. */
    public EventUnit.Event getEvent() {
        String json = store().getString(KEY_EVENT, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, EventUnit.Event.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean hasEvent() {
        return getEvent() != null;
    }

    public String getEventId() {
        EventUnit.Event event = getEvent();
        // Returns "" when no event is stored.
        return event != null ? event.getId() : "";
    }
}
