/*
 * Holds a list of BannerConfig entries under result, starting as an empty list; getResult returns
 * that list directly, with no copy.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig;
import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

@KeepAnnotation
public class ItemListResponse extends GsonResponse {
    private final List<BannerConfig> result = Collections.emptyList();

    public List<BannerConfig> getResult() {
        return result;
    }
}
