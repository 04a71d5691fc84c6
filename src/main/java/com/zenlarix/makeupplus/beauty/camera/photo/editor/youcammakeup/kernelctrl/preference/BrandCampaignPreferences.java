/*
 * Maps the stored campaign event to the strings its share dialog needs. Each getter loads the
 * event again from EventPreference, which parses the stored JSON on every call. A missing event, a
 * missing share target or a null field gives "" rather than null.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;

/**
 * The texts and share target of the stored brand campaign event, as the campaign's share dialog
 * shows them. Every value is "" when no event is stored.
 */
public final class BrandCampaignPreferences {

    private static final BrandCampaignPreferences INSTANCE = new BrandCampaignPreferences();

    private BrandCampaignPreferences() {
    }

    public static BrandCampaignPreferences getInstance() {
        return INSTANCE;
    }

    private static EventUnit.Event event() {
        return EventPreference.getInstance().getEvent();
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    public String getHeaderTitle() {
        EventUnit.Event event = event();
        return event != null ? orEmpty(event.getSlogan()) : "";
    }

    public String getRightButtonText() {
        EventUnit.Event event = event();
        return event != null ? orEmpty(event.getShareButton()) : "";
    }

    public String getShareContent() {
        EventUnit.Event event = event();
        return event != null ? orEmpty(event.getDefaultPostTitle()) : "";
    }

    public String getShareTypeKey() {
        EventUnit.Event event = event();
        // Only the event's first share target is used, for both the type key and the page id.
        EventUnit.ShareTo shareTo = event != null ? event.getFirstShareTo() : null;
        return shareTo != null ? shareTo.getType().getKey() : "";
    }

    public String getPageIdKey() {
        EventUnit.Event event = event();
        EventUnit.ShareTo shareTo = event != null ? event.getFirstShareTo() : null;
        return shareTo != null ? orEmpty(shareTo.getPageId()) : "";
    }
}
