/*
 * Exposes two lists of filter GUIDs from a result object and a list of hidden SKUs from a
 * storeSetting object, each nested in a small holder class. The holders and HiddenSku start with
 * empty lists and strings, so each getter has a non-null default when nothing else fills them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

@KeepAnnotation
public class FilterSettingResponse extends GsonResponse {
    private final FilterData result = new FilterData();
    private final StoreSettingData storeSetting = new StoreSettingData();

    public List<String> getFilterGuids() {
        // Returns the held list itself, not a copy or a read-only view.
        return result.filterGuids;
    }

    public List<String> getFilterHighResolutionGuids() {
        return result.filterHighResolutionGuids;
    }

    public List<HiddenSku> getHideSkus() {
        return storeSetting.hideSkus;
    }

    @KeepAnnotation
    private final static class FilterData {
        private final List<String> filterGuids = Collections.emptyList();
        private final List<String> filterHighResolutionGuids = Collections.emptyList();
    }

    @KeepAnnotation
    private final static class StoreSettingData {
        private final List<HiddenSku> hideSkus = Collections.emptyList();
    }

    @KeepAnnotation
    public static final class HiddenSku {
        public final String skuGUID;
        public final List<String> items;

        private HiddenSku() {
            skuGUID = "";
            items = Collections.emptyList();
        }
    }
}
