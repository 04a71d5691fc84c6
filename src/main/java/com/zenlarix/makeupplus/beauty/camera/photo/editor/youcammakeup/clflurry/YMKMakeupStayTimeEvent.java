package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Makeup_Stay_Time": the live makeup camera was left, and by which button; it carries the
 * look and effect in use when leaving.
 */
public class YMKMakeupStayTimeEvent extends FlurryEvent {

    public enum Button {
        BACK("back");

        private final String name;

        Button(String name) {
            this.name = name;
        }
    }

    public YMKMakeupStayTimeEvent(Button button) {
        super("YMK_Makeup_Stay_Time", "1");
        final Map<String, String> params = createBaseParams();
        params.put("button", button.name);
        params.put("look_guid", EventHelper.getLookName());
        params.put("effect_guid", EventHelper.getEffectName());
        setParams(params);
    }
}
