/*
 * Gson fills the private fields of the reply and of the three nested types, and @KeepAnnotation
 * marks each of these types. Every nested field is null when its key is missing from the reply.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * Brand details, read with Gson: one entry per requested brand, with the brand's payload (id,
 * name, description) and its image.
 */
@KeepAnnotation
public class BrandInfoResponse extends GsonResponse {
    private List<BrandInfo> results;

    /**
     * Never null: a reply with no results gives an empty list.
     */
    public List<BrandInfo> getResults() {
        return results != null ? results : Collections.<BrandInfo>emptyList();
    }

    /**
     * Gson fills each field directly, so getPayload and getImage return null when the entry has no
     * such object.
     */
    @KeepAnnotation
    public static class BrandInfo {
        private String id;
        private BrandPayload payload;
        private Image image;

        public String getId() {
            return id;
        }

        public BrandPayload getPayload() {
            return payload;
        }

        public Image getImage() {
            return image;
        }
    }

    @KeepAnnotation
    public static class BrandPayload {
        private String id;
        private String name;
        private String description;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }

    @KeepAnnotation
    public static class Image {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
