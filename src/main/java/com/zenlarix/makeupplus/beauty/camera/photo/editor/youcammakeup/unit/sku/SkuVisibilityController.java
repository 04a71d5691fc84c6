/*
 * Shows or hides a contour seek bar and a highlight seek bar depending on the SKU items passed in.
 * The constructor adds one handler for each non-null unit, so there are zero, one or two handlers.
 * updateAll has each handler decide from the target subtype and items whether to hide its unit;
 * setAllVisible forces every unit into one state. Support checks go through
 * EditorFacade.skuManager with the item's SKU GUID, its id and whether that SKU is white-listed.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

class SkuVisibilityController
{
    /**
     * Capacity 2 because the constructor adds at most two handlers.
     */
    private final List<SkuUnitVisibility> handlers = new ArrayList<SkuUnitVisibility>(2);

    SkuVisibilityController(SeekBarUnit contourUnit, SeekBarUnit highlightUnit)
    {
        if (contourUnit != null) {
            handlers.add(new SkuUnitVisibility(contourUnit) {
                @Override
                boolean isSupported(SkuUnit2.CachedItem<?> cachedItem) {
                    return EditorFacade.skuManager.matchesContour(cachedItem.getSkuGuid(), cachedItem.getId(), SkuUnit2.isSkuWhiteListed(cachedItem.getSkuGuid()));
                }

                @Override
                boolean isSupportedByAny(ItemSubType targetItemSubType, SkuUnit2.CachedItem<?>... skuItems)
                {
                    // Only the first PaletteHolder in skuItems decides, since the loop returns on
                    // it; with none, the result is false.
                    for (SkuUnit2.CachedItem<?> skuItem : skuItems) {
                        if (skuItem instanceof SkuUnit2.PaletteHolder) {
                            SkuUnit2.PaletteHolder skuPalette = (SkuUnit2.PaletteHolder) skuItem;

                            boolean hasOneLayer = ((YMKPrimitiveData.ProductDataItem)skuPalette.getData()).getLayerCount() == 1;
                            // Example: a palette with two layers but one item, with target
                            // CONTOUR, gives true without consulting skuManager; any other target
                            // falls back to isSupported.
                            boolean showWithEyeShadow = (hasOneLayer || skuPalette.getItems().size() == 1) && targetItemSubType == ItemSubType.CONTOUR;
                            return showWithEyeShadow || this.isSupported(skuPalette);
                        }
                    }
                    return false;
                }
            });
        }

        if (highlightUnit != null) {
            handlers.add(new SkuUnitVisibility(highlightUnit)
            {
                @Override
                boolean isSupported(SkuUnit2.CachedItem<?> cachedItem)
                {
                    return EditorFacade.skuManager.matchesHighlight(cachedItem.getSkuGuid(), cachedItem.getId(), SkuUnit2.isSkuWhiteListed(cachedItem.getSkuGuid()));
                }

                @Override
                boolean isSupportedByAny(ItemSubType targetItemSubType, SkuUnit2.CachedItem<?>... skuItems)
                {
                    for (SkuUnit2.CachedItem<?> skuItem : skuItems) {
                        if (skuItem instanceof SkuUnit2.PaletteHolder) {
                            SkuUnit2.PaletteHolder skuPalette = (SkuUnit2.PaletteHolder) skuItem;

                            boolean hasOneLayer = ((YMKPrimitiveData.ProductDataItem)skuPalette.getData()).getLayerCount() == 1;
                            boolean showWithEyeShadow = (hasOneLayer || skuPalette.getItems().size() == 1) && targetItemSubType == ItemSubType.HIGHLIGHT;
                            // Unlike isSupported, this fallback asks matchesContour rather than
                            // matchesHighlight.
                            return showWithEyeShadow || isSupportedAsContour(skuPalette);
                        }
                    }
                    return false;
                }

                boolean isSupportedAsContour(SkuUnit2.CachedItem<?> cachedItem) {
                    return EditorFacade.skuManager.matchesContour(cachedItem.getSkuGuid(), cachedItem.getId(), SkuUnit2.isSkuWhiteListed(cachedItem.getSkuGuid()));
                }
            });
        }
    }

    void updateAll(ItemSubType targetItemSubType, SkuUnit2.CachedItem<?>... items)
    {
        for (SkuUnitVisibility h : handlers) {
            h.updateVisibility(targetItemSubType, items);
        }
    }

    void setAllVisible(boolean visible)
    {
        for (SkuUnitVisibility h : handlers) {
            h.setVisible(visible);
        }
    }

    private static abstract class SkuUnitVisibility
    {
        private final SeekBarUnit unit;

        SkuUnitVisibility(SeekBarUnit unit)
        {
            this.unit = unit;
        }

        void updateVisibility(ItemSubType targetItemSubType, SkuUnit2.CachedItem<?>... items)
        {
            // The unit is shown exactly when shouldHide is false.
            this.setVisible(!this.shouldHide(targetItemSubType, items));
        }

        void setVisible(boolean visible)
        {
            // GONE rather than INVISIBLE, so a hidden unit takes no layout space.
            this.unit.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private boolean shouldHide(ItemSubType targetItemSubType, SkuUnit2.CachedItem<?>... items)
        {
            // For a CONTOUR or HIGHLIGHT target, the subclass's palette check alone decides and
            // the per-item loop below is skipped.
            if (targetItemSubType == ItemSubType.CONTOUR || targetItemSubType == ItemSubType.HIGHLIGHT)
                return this.isSupportedByAny(targetItemSubType, items);

            for (SkuUnit2.CachedItem<?> i : items) {
                // Items with null data are passed over; the first remaining item that isSupported
                // accepts hides the unit.
                if (i.getData() != null && this.isSupported(i)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Per-item check used by shouldHide for target subtypes other than CONTOUR and HIGHLIGHT.
         */
        abstract boolean isSupported(SkuUnit2.CachedItem<?> itemSubType);

        /**
         * Decides for CONTOUR and HIGHLIGHT targets; its result is returned directly as the hide
         * flag.
         */
        abstract boolean isSupportedByAny(ItemSubType itemSubType, SkuUnit2.CachedItem<?>... items);
    }
}
