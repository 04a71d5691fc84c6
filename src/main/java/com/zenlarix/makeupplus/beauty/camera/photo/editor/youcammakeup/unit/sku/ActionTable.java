package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import com.google.common.collect.ImmutableMap;

/**
 * Result-page actions of brand products: a brand palette GUID maps to the action code the result
 * page requests for it. A palette that is not listed has no brand action, and the result page then
 * falls back to the lip color group. No brand palettes are listed in this build.
 */
public final class ActionTable {
    public static final ImmutableMap<String, BrandAction> brandActions = ImmutableMap.of();

    private ActionTable() {
    }

    /**
     * One brand's result-page action.
     */
    public static final class BrandAction {
        public final String mActionCode;

        public BrandAction(String actionCode) {
            mActionCode = actionCode;
        }
    }
}
