package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Save": a photo was saved. The event is built when the save starts and sent by whoever
 * finishes the save. The count of saves is kept per camera session.
 */
public class YMKSaveEvent extends FlurryEvent {

    public enum Page {
        LIVE_CAM_PREVIEW("livecam_preview");

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public enum SaveButton {
        SAVE("save"), SHARE("share");

        private final String name;

        SaveButton(String name) {
            this.name = name;
        }
    }

    private static int saveCount;

    /**
     * False starts a new session: the save count goes back to zero.
     */
    public static void setPending(boolean pending) {
        if (!pending) {
            saveCount = 0;
        }
    }

    public YMKSaveEvent(Page page, SaveButton button, boolean hasUnappliedLooks) {
        super("YMK_Save", "6");
        final Map<String, String> params = createBaseParams();
        params.put("page", page.name);
        params.put("button", button.name);
        params.put("unapplied_look", yesNo(hasUnappliedLooks));
        params.put("look_guid", EventHelper.getLookName());
        params.put("effect_guid", EventHelper.getEffectName());
        params.put("save_count", String.valueOf(++saveCount));
        setParams(params);
    }
}
