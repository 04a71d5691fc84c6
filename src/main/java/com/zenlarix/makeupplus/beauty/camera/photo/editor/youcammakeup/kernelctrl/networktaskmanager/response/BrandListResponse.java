/*
 * Holds a brand list, each brand with its id, name, flags and product references, read through
 * getResult or getBrands. The fields carry empty-string, false and empty-list defaults, set in the
 * declarations and constructors, so the getters have a value even when nothing else fills them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

@KeepAnnotation
public final class BrandListResponse extends GsonResponse {
    private final List<Brand> result = Collections.emptyList();

    public List<Brand> getResult() {
        // Wraps the list in a read-only view on each call, so callers can't add or remove brands
        // through it.
        return Collections.unmodifiableList(result);
    }

    /**
     * The same list as getResult(), read-only.
     */
    public List<Brand> getBrands() {
        return getResult();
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
         * Unlike the public fields, priority and featured are read only through isPriority and
         * isFeatured.
         */
        private final boolean priority;
        private final boolean featured;
        private final List<ProductRef> products;

        public Brand() {
            brandId = "";
            brandName = "";
            seevice = Collections.emptyList();
            description = "";
            testbed = false;
            production = false;
            priority = false;
            featured = false;
            products = Collections.emptyList();
        }

        public String getId() {
            return brandId;
        }

        /**
         * Priority brands are loaded before the others.
         */
        public boolean isPriority() {
            return priority;
        }

        public boolean isFeatured() {
            return featured;
        }

        public List<ProductRef> getProducts() {
            // Falls back to an empty list when products is null, so callers can iterate without a
            // null check.
            return products != null ? products : Collections.<ProductRef>emptyList();
        }
    }

    /**
     * A product of a brand, by id.
     */
    @KeepAnnotation
    public static class ProductRef {
        private final String id;

        public ProductRef() {
            id = "";
        }

        public String getId() {
            return id;
        }
    }
}
