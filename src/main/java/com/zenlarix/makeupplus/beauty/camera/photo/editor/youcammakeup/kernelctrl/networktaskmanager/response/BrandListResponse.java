package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

@KeepAnnotation
public final class BrandListResponse extends GsonResponse {
    private final List<Brand> result = Collections.emptyList();

    /**
     * Read-only view of the list; callers cannot add or remove brands through it.
     */
    public List<Brand> getResult() {
        return Collections.unmodifiableList(result);
    }

    @KeepAnnotation
    public static class Brand {
        public final String brandId;
        public final String brandName;
        public final List<String> seevice;
        public final String description;
        public final boolean testbed;
        public final boolean production;

        /**
         * Defaults leave empty strings, an empty list and false wherever the body supplies no
         * value.
         */
        public Brand() {
            brandId = "";
            brandName = "";
            seevice = Collections.emptyList();
            description = "";
            testbed = false;
            production = false;
        }
    }
}
