/*
 * Reports a color effect picked in the camera: each reportEffect call builds one event from the
 * item's name and type and sends it at once.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.ColorEffectAdapter;

import java.util.Map;

/**
 * "YMK_Selfie_Cam": a color effect was picked in the camera.
 */
public class YMKSelfieCamEvent extends FlurryEvent {

    private YMKSelfieCamEvent(ColorEffectAdapter.EffectItem item) {
        super("YMK_Selfie_Cam", "1");
        final Map<String, String> params = createParams("effect");
        // The item must not be null, or these getters throw.
        params.put("effect_name", item.getName());
        params.put("effect_type", item.getType());
        setParams(params);
    }

    public static void reportEffect(ColorEffectAdapter.EffectItem item) {
        new YMKSelfieCamEvent(item).send();
    }
}
