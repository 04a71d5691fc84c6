package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, for the running app, the last pattern the user tuned for each sku set (its ombre and
 * colour settings), keyed by the sku set guid, so a panel opened later starts from it.
 */
public final class ColorPatternRepository {
    private static final ColorPatternRepository INSTANCE = new ColorPatternRepository();

    private final Map<String, SkuSetSupportedPattern> patterns = new ConcurrentHashMap<>();

    private ColorPatternRepository() {
    }

    public static ColorPatternRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The pattern stored for the sku set, or null when none is stored.
     */
    public SkuSetSupportedPattern getPattern(String skuSetGuid) {
        return skuSetGuid == null ? null : patterns.get(skuSetGuid);
    }

    /**
     * Stores the pattern under its sku set guid, replacing the one stored before.
     */
    public void putPattern(SkuSetSupportedPattern pattern) {
        if (pattern != null && pattern.getSkuSetGuid() != null) {
            patterns.put(pattern.getSkuSetGuid(), pattern);
        }
    }
}
