/*
 * Builds a YMK_Feature_Eye_Clicks event with one parameter, FeatureName, taken from the given eye
 * feature's name; no ver key is set.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureEyeClicksEvent extends FlurryEvent {
    public FeatureEyeClicksEvent(final YMKFeatures.EventFeature featureName) {
        super("YMK_Feature_Eye_Clicks");
        final Map<String, String> params = new HashMap();
        params.put("FeatureName", featureName.getName());
        this.setParams(params);
    }
}
