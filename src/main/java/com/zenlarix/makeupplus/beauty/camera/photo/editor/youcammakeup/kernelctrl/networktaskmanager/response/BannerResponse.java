package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig;
import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * Banners by ad unit, read with Gson: each result holds an ad unit and its banners.
 */
@KeepAnnotation
public class BannerResponse extends GsonResponse {
    private List<BannerConfig> result;

    public List<BannerConfig> getResult() {
        return result != null ? result : Collections.<BannerConfig>emptyList();
    }
}
