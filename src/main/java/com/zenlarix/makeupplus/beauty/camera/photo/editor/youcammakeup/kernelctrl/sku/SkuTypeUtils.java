package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

/**
 * Checks on the type names of SKU templates.
 */
public final class SkuTypeUtils {
    /**
     * The type of a template whose palette is chosen by product rather than by colour.
     */
    static final String PRODUCT_CENTRIC = "PRODUCT_CENTRIC";

    private SkuTypeUtils() {
    }

    /**
     * True for the product-centric type (case ignored).
     */
    public static boolean isProductCentric(String type) {
        return PRODUCT_CENTRIC.equalsIgnoreCase(type);
    }
}
