package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_Feature": the user picked an item of a feature in a panel (editing, live cam or
 * consultation).
 */
public class FeatureEventLogger extends FlurryEvent {

    public FeatureEventLogger(YMKFeatures.EventFeature feature) {
        super("YMK_Feature", "1");
        final Map<String, String> params = createBaseParams();
        params.put("FeatureName", feature.getName());
        params.put("cam_type", EventHelper.getCamTypeName());
        setParams(params);
    }
}
