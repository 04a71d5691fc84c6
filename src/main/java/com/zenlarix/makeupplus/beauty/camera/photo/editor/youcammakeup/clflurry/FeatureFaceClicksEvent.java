/*
 * Builds a YMK_Feature_Face_Clicks event with a single FeatureName parameter holding the given
 * feature's name, and no ver key.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureFaceClicksEvent extends FlurryEvent {
    public FeatureFaceClicksEvent(final YMKFeatures.EventFeature featureName) {
        super("YMK_Feature_Face_Clicks");

        final Map<String, String> params = new HashMap();
        params.put("FeatureName", featureName.getName());
        this.setParams(params);
    }
}
