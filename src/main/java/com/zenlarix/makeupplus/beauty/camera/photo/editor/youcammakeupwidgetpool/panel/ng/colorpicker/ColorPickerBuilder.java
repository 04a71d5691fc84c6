package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.content.res.Resources;
import android.util.TypedValue;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps what the color picker changed during a session: the items (a SKU with a palette or
 * pattern guid, or a SKU set) whose colors were adjusted, the color stored for each adjusted
 * color index, and the SKUs that hold changes not uploaded yet. Panels read it to show the
 * "adjusted" markers on their items.
 */
public final class ColorPickerBuilder {

    private static final ColorPickerBuilder INSTANCE = new ColorPickerBuilder();
    private static final float SERIAL_TEXT_SP = 10;

    private final Set<String> adjustedItems = new HashSet<>();
    private final Map<String, IndexedColor> colors = new HashMap<>();
    private final Set<String> pendingSkus = new HashSet<>();

    private ColorPickerBuilder() {
    }

    public static ColorPickerBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * The user applied picked colors to the item.
     */
    public synchronized void markAdjusted(String skuGuid, String itemGuid) {
        adjustedItems.add(key(skuGuid, itemGuid));
    }

    /**
     * The user applied picked colors to a SKU set.
     */
    public synchronized void markAdjusted(String skuSetGuid) {
        adjustedItems.add(key(skuSetGuid));
    }

    /**
     * The item's colors were reset to the ones it had before the picker.
     */
    public synchronized void clearAdjusted(String skuGuid, String itemGuid) {
        adjustedItems.remove(key(skuGuid, itemGuid));
        final String prefix = key(skuGuid, itemGuid) + '\n';
        colors.keySet().removeIf(k -> k.startsWith(prefix));
    }

    public synchronized void clearAdjusted(String skuSetGuid) {
        adjustedItems.remove(key(skuSetGuid));
    }

    public synchronized boolean isAdjusted(String skuGuid, String itemGuid) {
        return adjustedItems.contains(key(skuGuid, itemGuid));
    }

    /**
     * Stores the color the picker applied at one color index of the item; the index counts as
     * adjusted.
     */
    public synchronized void putColor(String skuGuid, String itemGuid, int colorIndex, YMKPrimitiveData.ColorValue color) {
        colors.put(key(skuGuid, itemGuid, colorIndex), new IndexedColor(color, true));
    }

    /**
     * Stores the color an index was set back to; the index no longer counts as adjusted.
     */
    public synchronized void putDefaultColor(String skuGuid, String itemGuid, int colorIndex, YMKPrimitiveData.ColorValue color) {
        colors.put(key(skuGuid, itemGuid, colorIndex), new IndexedColor(color, false));
    }

    public synchronized boolean hasColor(String skuGuid, String itemGuid, int colorIndex) {
        return colors.containsKey(key(skuGuid, itemGuid, colorIndex));
    }

    public synchronized YMKPrimitiveData.ColorValue getColor(String skuGuid, String itemGuid, int colorIndex) {
        final IndexedColor entry = colors.get(key(skuGuid, itemGuid, colorIndex));
        return entry != null ? entry.color : null;
    }

    public synchronized boolean isAdjusted(String skuGuid, String itemGuid, int colorIndex) {
        final IndexedColor entry = colors.get(key(skuGuid, itemGuid, colorIndex));
        return entry != null && entry.adjusted;
    }

    /**
     * The SKU's colors were changed in the picker and can be uploaded.
     */
    public synchronized void load(String skuId) {
        pendingSkus.add(skuId);
    }

    public synchronized boolean isUploadable(String skuId) {
        return pendingSkus.contains(skuId);
    }

    /**
     * The SKU's changes were uploaded.
     */
    public synchronized void upload(String skuId) {
        pendingSkus.remove(skuId);
    }

    /**
     * Size in pixels of the serial number shown on the item's swatch: the standard label size,
     * scaled for the screen and the user's font scale.
     */
    public synchronized int getTextSize(String skuGuid, String itemGuid) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, SERIAL_TEXT_SP, Resources.getSystem().getDisplayMetrics()));
    }

    public synchronized void clear() {
        adjustedItems.clear();
        colors.clear();
        pendingSkus.clear();
    }

    private static String key(String... parts) {
        return String.join("\n", parts);
    }

    private static String key(String skuGuid, String itemGuid, int colorIndex) {
        return key(skuGuid, itemGuid, String.valueOf(colorIndex));
    }

    private static final class IndexedColor {
        final YMKPrimitiveData.ColorValue color;
        final boolean adjusted;

        IndexedColor(YMKPrimitiveData.ColorValue color, boolean adjusted) {
            this.color = color;
            this.adjusted = adjusted;
        }
    }
}
