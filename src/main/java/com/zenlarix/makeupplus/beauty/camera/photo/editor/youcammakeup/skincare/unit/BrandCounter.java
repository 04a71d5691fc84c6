/*
 * Tallies skin care brands into a caller-supplied map keyed by brand ID, replacing each stored
 * counter with a new immutable one that is one higher.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit;

import java.util.Map;

public class BrandCounter {
    private final String brandId;
    private final int count;

    public BrandCounter(final String brandId, final int count) {
        this.brandId = brandId;
        this.count = count;
    }

    public String getBrandId() {
        return brandId;
    }

    public int getCount() {
        return count;
    }

    /**
     * Brands with an empty ID are skipped. The first sighting of an ID stores a counter with count
     * 1, and each later sighting stores a fresh counter with count plus one, so three calls for
     * the same brand leave a count of 3.
     */
    public static void countBrand(final Map<String, BrandCounter> brandCounterMap, final SkinCareBrand brand) {
        if (brand.getId().isEmpty()) {
            return;
        }

        final String brandId = brand.getId();
        final BrandCounter currentCounter = brandCounterMap.get(brandId);
        if (currentCounter != null) {
            // The existing counter's stored brandId is carried over unchanged; only the count
            // moves.
            brandCounterMap.put(brandId, new BrandCounter(currentCounter.getBrandId(), currentCounter.getCount() + 1));
        } else {
            brandCounterMap.put(brandId, new BrandCounter(brand.getName(), 1));
        }
    }
}
