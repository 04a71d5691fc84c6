package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import com.pf.ymk.model.BeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * Resources of the sku series strip for a beauty mode. The "sizes" are the row layouts that
 * SkuSeriesAdapter inflates: each size of series cell has its own layout.
 */
final class SkuResources {

    private static final SkuResources SERIES = new SkuResources();

    private SkuResources() {
    }

    /**
     * Every beauty mode uses the same series layouts.
     */
    static SkuResources of(BeautyMode beautyMode) {
        return SERIES;
    }

    /**
     * A new Sizes on every call, so setCompact on one never changes another panel's sizes.
     */
    Sizes getSizes() {
        return new Sizes();
    }

    static final class Sizes {

        private boolean compact;

        void setCompact(boolean compact) {
            this.compact = compact;
        }

        /**
         * The cell of a perfect (style) sku.
         */
        int getPerfectSize() {
            return R.layout.item_sku_perfect_series;
        }

        /**
         * The compact cell is the small one-brand cell; the regular one is the series cell of
         * the editing panel.
         */
        int getSkuSize() {
            return compact ? R.layout.item_live_one_brand_sku_series : R.layout.item_sku_perfect_series;
        }

        int getSeriesItemSize(boolean accessibility) {
            return oneBrandItem(accessibility);
        }

        int getLiveItemSize(boolean accessibility) {
            return oneBrandItem(accessibility);
        }

        private static int oneBrandItem(boolean accessibility) {
            return accessibility ? R.layout.item_live_one_brand_sku_series_accessibility : R.layout.item_live_one_brand_sku_series;
        }
    }
}
