/*
 * Gson-decoded brand-order reply: a list of vendors, each with a brand name and a luxury flag.
 * Defaults set in field initializers and constructors cover keys missing from the reply.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

@KeepAnnotation
public class CategoryResponse extends GsonResponse {
    /**
     * Starts as an empty list, so the field stays non-null when the reply has no "vendors" key.
     * Gson replaces the value by reflection even though the field is final.
     */
    private final List<CategoryItem> vendors = Collections.emptyList();

    public List<CategoryItem> getVendors() {
        // Callers get a read-only view. A null set by Gson, for example from an explicit JSON
        // null, is turned into an empty list.
        return vendors != null ? Collections.unmodifiableList(vendors) : Collections.emptyList();
    }

    @KeepAnnotation
    public final static class CategoryItem {
        private final String brand;
        private final boolean luxury;

        /**
         * Gson can use this no-argument constructor. Its values remain for keys the reply omits.
         */
        CategoryItem() {
            brand = "";
            luxury = false;
        }

        public String getBrand() {
            return brand;
        }

        public boolean isLuxury() {
            return luxury;
        }
    }
}
