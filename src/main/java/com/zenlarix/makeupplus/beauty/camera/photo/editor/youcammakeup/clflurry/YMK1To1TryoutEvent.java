package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupItem;
import com.pf.ymk.model.YMKFeatures;

/**
 * Tryout event of a video consultation ("YMK_1to1_Tryout"). It has no page; the operation tells
 * what the user did with the product.
 */
public class YMK1To1TryoutEvent extends YMKTryoutEvent {

    public enum Operation {
        TRYOUT("tryout"),
        SHOP_NOW("shop_now"),
        FREE_GIFT("free_gift"),
        MORE_INFO("more_info"),
        ADD_CART("add_cart");

        public final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * The live item is the consultation state the event was built from; only the operation is
     * reported from it.
     */
    public YMK1To1TryoutEvent(YMKFeatures.EventFeature feature, LiveMakeupItem live, Operation operation) {
        super("YMK_1to1_Tryout", feature, Page.NONE);
        params.put("operation", operation.name);
    }

    @Override
    void putVersion() {
        putCommonParams();
        params.put("ver", "3");
    }
}
