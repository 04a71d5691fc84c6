package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Where a SKU may be shown. A SKU names its mode in the "supportMode" field of its metadata; a SKU
 * without one is GENERAL. Panels and queries pick the modes they accept.
 */
public enum SupportedMode {
    GENERAL,
    EXCLUSIVE,
    CAMERA,
    LIVE_CAM,
    THREE_D,
    EYEBROW,
    HAIR_DYE,
    CONTOUR,
    FACE_CONTOUR,
    HIGHLIGHT;

    /**
     * The modes every query accepts unless told otherwise: general SKUs only.
     */
    public static final Set<SupportedMode> DEFAULT = Collections.unmodifiableSet(EnumSet.of(GENERAL));

    public static final Set<SupportedMode> DEFAULT_MODES = DEFAULT;

    public static final Set<SupportedMode> MODES = DEFAULT;

    /**
     * General SKUs together with the ones reserved for the exclusive (brand) mode.
     */
    public static final Set<SupportedMode> EXTENDED_MODES = Collections.unmodifiableSet(EnumSet.of(GENERAL, EXCLUSIVE));

    /**
     * The mode the metadata names, compared ignoring case. A missing or unknown name gives GENERAL.
     */
    public static SupportedMode of(SkuMetadata metadata) {
        String name = metadata != null && metadata.toJson() != null ? metadata.toJson().optString("supportMode") : null;
        if (!TextUtils.isEmpty(name)) {
            for (SupportedMode mode : values()) {
                if (mode.name().equalsIgnoreCase(name)) {
                    return mode;
                }
            }
        }
        return GENERAL;
    }
}
