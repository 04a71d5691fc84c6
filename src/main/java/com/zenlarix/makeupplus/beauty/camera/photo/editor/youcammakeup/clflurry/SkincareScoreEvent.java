/*
 * Reports the skincare analysis scores (age, skin health, spots, wrinkles, texture and dark
 * circles) as decimal strings in one event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

public class SkincareScoreEvent extends FlurryEvent {
    public SkincareScoreEvent(int age, int skinHealth, int spots, int wrinkles, int texture, int darkCircle) {
        super("YMK_Skincare_Score", "1");
        // The two-argument constructor sets version "1", so createBaseParams passes its check and
        // the map starts as {ver=1}.
        Map<String, String> params = createBaseParams();
        params.put("age", String.valueOf(age));

        params.put("skin_health", String.valueOf(skinHealth));
        params.put("spots", String.valueOf(spots));
        params.put("wrinkles", String.valueOf(wrinkles));
        params.put("texture", String.valueOf(texture));
        params.put("dark_circle", String.valueOf(darkCircle));

        setParams(params);
    }
}
