package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_After_Save_Photo": the feature used on a photo right after it was saved.
 */
public class YMKAfterSavePhotoEvent extends FlurryEvent {

    public enum FeatureName {
        BeautyCircle, Share, U, ddCropMakeupCollage
    }

    public YMKAfterSavePhotoEvent(FeatureName featureName) {
        super("YMK_After_Save_Photo", "1");
        final Map<String, String> params = createBaseParams();
        params.put("FeatureName", featureName.name());
        setParams(params);
    }
}
