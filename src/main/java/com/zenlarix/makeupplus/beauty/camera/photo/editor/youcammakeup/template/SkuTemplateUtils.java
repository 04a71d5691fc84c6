package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import io.reactivex.Single;

/**
 * The SKU templates: which pattern and palette templates an SKU item installs, the features whose
 * SKU items are patterns, and the try-it links that open a panel on an SKU.
 */
public final class SkuTemplateUtils {
    /** The intent extra a try-it link travels in. */
    public static final String EXTRA_TRY_IT_URL = "EXTRA_KEY_SKU_TRY_IT_URL";

    /** Features whose SKU items are patterns (styles, shapes, accessories) rather than colors. */
    private static final Set<BeautyMode> PATTERN_FEATURES = EnumSet.of(BeautyMode.EYE_LASHES, BeautyMode.EYE_LINES, BeautyMode.DOUBLE_EYELID,
            BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT,
            BeautyMode.FACE_ART, BeautyMode.MUSTACHE);

    private static volatile boolean templateLoaded;

    private SkuTemplateUtils() {
    }

    /** A link that opens a panel on an SKU (and its palette and pattern) or on SKU sets. */
    public static class SkuTryItUrl implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String type;
        public final String skuGuid;
        public final String paletteGuid;
        public final String patternGuid;
        private final boolean applyNone;
        private final List<String> subPalette;
        private final List<String> skuSetGuids;
        private final String focusSkuSetGuid;

        public SkuTryItUrl(final String type, final String skuGuid, final String paletteGuid, final String patternGuid) {
            this(type, skuGuid, paletteGuid, patternGuid, false, Collections.<String>emptyList());
        }

        public SkuTryItUrl(final String type, final String skuGuid, final String paletteGuid, final String patternGuid, final boolean applyNone,
                           final List<String> subPalette) {
            this.type = type;
            this.skuGuid = skuGuid;
            this.paletteGuid = paletteGuid;
            this.patternGuid = patternGuid;
            this.applyNone = applyNone;
            this.subPalette = subPalette != null ? new ArrayList<>(subPalette) : new ArrayList<String>();
            this.skuSetGuids = new ArrayList<>();
            this.focusSkuSetGuid = "";
        }

        public SkuTryItUrl(final String type, final List<String> skuSetGuids, final String focusSkuSetGuid) {
            this.type = type;
            this.skuGuid = "";
            this.paletteGuid = "";
            this.patternGuid = "";
            this.applyNone = false;
            this.subPalette = new ArrayList<>();
            this.skuSetGuids = skuSetGuids != null ? new ArrayList<>(skuSetGuids) : new ArrayList<String>();
            this.focusSkuSetGuid = focusSkuSetGuid;
        }

        public boolean isApplyNone() {
            return applyNone;
        }

        public boolean hasSubPalette() {
            return !subPalette.isEmpty();
        }

        public List<String> getSubPalette() {
            return subPalette;
        }

        public List<String> getSkuSetGuids() {
            return skuSetGuids;
        }

        public String getFocusSkuSetGuid() {
            return focusSkuSetGuid;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Features

    public static BeautyMode getBeautyMode(final String skuType) {
        for (BeautyMode mode : BeautyMode.values()) {
            if (mode != BeautyMode.UNDEFINED && (mode.getFeatureType().toString().equalsIgnoreCase(skuType)
                    || mode.getDeepLinkType().equalsIgnoreCase(skuType))) {
                return mode;
            }
        }
        return BeautyMode.UNDEFINED;
    }

    public static boolean usesPatternAsSkuItem(final BeautyMode mode) {
        return PATTERN_FEATURES.contains(mode);
    }

    public static boolean isTemplateMode(final BeautyMode mode) {
        return usesPatternAsSkuItem(mode);
    }

    public static boolean isSkuTemplate(final BeautyMode mode) {
        return usesPatternAsSkuItem(mode);
    }

    public static boolean isPatternFeature(final BeautyMode mode) {
        return usesPatternAsSkuItem(mode);
    }

    public static boolean isPatternFirst(final BeautyMode mode) {
        return usesPatternAsSkuItem(mode);
    }

    public static SkuBeautyMode.FeatureMode getFeatureMode(final String featureType, final String subType) {
        for (SkuBeautyMode.FeatureType type : SkuBeautyMode.FeatureType.values()) {
            if (type.toString().equalsIgnoreCase(featureType)) {
                ItemSubType itemSubType = ItemSubType.NONE;
                for (ItemSubType candidate : ItemSubType.values()) {
                    if (candidate.getTypeName().equalsIgnoreCase(subType)) {
                        itemSubType = candidate;
                    }
                }
                return SkuBeautyMode.FeatureMode.of(type, itemSubType);
            }
        }
        return SkuBeautyMode.FeatureMode.UNDEFINED;
    }

    public static SkuBeautyMode.FeatureMode toFeatureMode(final String featureType, final String subType) {
        return getFeatureMode(featureType, subType);
    }

    /** True when the SKU offers items of this sub type (an SKU naming no sub type offers all). */
    public static boolean isSubTypeSupported(final SkuMetadata metadata, final ItemSubType subType) {
        return metadata != null && (TextUtils.isEmpty(metadata.getSubType()) || subType == null
                || metadata.getSubType().equalsIgnoreCase(subType.getTypeName()));
    }

    // ----------------------------------------------------------------------------------------
    // Images shipped in the assets (sku folder)

    public static String getAssetPath(final String name) {
        return "file:///android_asset/sku/" + name;
    }

    public static String getImagePath(final String name) {
        return getAssetPath(name);
    }

    private static String modeImage(final SkuBeautyMode.FeatureMode mode, final String kind) {
        return getAssetPath("img_" + kind + "_" + mode.name().toLowerCase(Locale.US) + ".png");
    }

    public static String getDefaultPatternImage(final SkuBeautyMode.FeatureMode mode) {
        return modeImage(mode, "pattern");
    }

    public static String getDefaultPaletteImage(final SkuBeautyMode.FeatureMode mode) {
        return modeImage(mode, "palette");
    }

    public static String getDefaultImageKey(final SkuBeautyMode.FeatureMode mode) {
        return modeImage(mode, "default");
    }

    /** The image of the mode with this name. */
    public static String getTemplateIndex(final SkuBeautyMode.FeatureMode mode, final String imageName) {
        return TextUtils.isEmpty(imageName) ? getDefaultImageKey(mode) : getAssetPath(imageName);
    }

    public static String getPerfectRoomImage(final SkuBeautyMode.FeatureMode mode) {
        return modeImage(mode, "perfect");
    }

    // ----------------------------------------------------------------------------------------
    // Templates of SKU items

    private static List<String> templatesOf(final String itemGuid, final String subItemGuid, final String table) {
        final String item = !TextUtils.isEmpty(subItemGuid) ? subItemGuid : itemGuid;
        return YmkDatabase.queryStrings(AppContext.getDatabase(),
                "SELECT T.GUID FROM SkuTemplate T INNER JOIN " + table + " X ON T.GUID=X.GUID WHERE T.ItemGUID=? ORDER BY T._id",
                item != null ? item : "");
    }

    private static String first(final List<String> values) {
        return values.isEmpty() ? "" : values.get(0);
    }

    /** The pattern template the SKU item installs, "" when none. */
    public static String getPatternId(final String skuType, final String itemGuid, final String subItemGuid) {
        return first(templatesOf(itemGuid, subItemGuid, "PatternInfo"));
    }

    /** The palette template the SKU item installs, "" when none. */
    public static String getPaletteId(final String skuType, final String itemGuid, final String subItemGuid) {
        return first(templatesOf(itemGuid, subItemGuid, "PaletteInfo"));
    }

    public static String getPrimaryTemplate(final String skuType, final String itemGuid, final String subItemGuid) {
        return getPatternId(skuType, itemGuid, subItemGuid);
    }

    public static String getSecondaryTemplate(final String skuType, final String itemGuid, final String subItemGuid) {
        return getPaletteId(skuType, itemGuid, subItemGuid);
    }

    public static String getEyebrowId(final String skuType, final String itemGuid, final String subItemGuid) {
        return getPatternId(skuType, itemGuid, subItemGuid);
    }

    /** The template that stands for the item: its pattern for pattern features, else its palette. */
    public static String getTemplateGuid(final String skuType, final String itemGuid, final String subItemGuid) {
        return usesPatternAsSkuItem(getBeautyMode(skuType)) ? getPatternId(skuType, itemGuid, subItemGuid) : getPaletteId(skuType, itemGuid, subItemGuid);
    }

    /** What a try-it link of the item opens: its template. */
    public static String getTryItUrl(final String skuType, final String itemGuid, final String subItemGuid) {
        return getTemplateGuid(skuType, itemGuid, subItemGuid);
    }

    /**
     * The item's shop link: the shopping URL the downloaded metadata of the SKU of this type gives
     * for the item (the sub item when one is given); "" when no downloaded SKU holds the item or it
     * has no link.
     */
    public static String getShopUrl(final String skuType, final String itemGuid, final String subItemGuid) {
        final String item = !TextUtils.isEmpty(subItemGuid) ? subItemGuid : itemGuid;
        if (TextUtils.isEmpty(item)) {
            return "";
        }
        for (SkuMetadata metadata : SkuManager2.getInstance().getLookup().querySkus(TextUtils.isEmpty(skuType) ? null : skuType, true,
                Collections.<ItemSubType>emptyList())) {
            for (SkuMetadata.ItemInfo info : metadata.getItems()) {
                if (item.equals(info.getGuid())) {
                    return info.getShoppingUri() != null ? info.getShoppingUri().toString() : "";
                }
            }
        }
        return "";
    }

    /** The first template installed for SKUs of this type, or null. */
    public static String getSkuTemplateId(final String skuType) {
        final List<String> ids = YmkDatabase.queryStrings(AppContext.getDatabase(),
                "SELECT T.GUID FROM SkuTemplate T INNER JOIN PatternInfo P ON T.GUID=P.GUID WHERE P.FeatureType=? ORDER BY T._id",
                getBeautyMode(skuType).name());
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** The template with this GUID: its GUID and sub type, or null. */
    public static PanelTemplate getTemplate(final String templateGuid) {
        final List<String> subTypes = YmkDatabase.queryStrings(AppContext.getDatabase(), "SELECT SubType FROM SkuTemplate WHERE GUID=?",
                templateGuid != null ? templateGuid : "");
        return subTypes.isEmpty() ? null : new PanelTemplate(templateGuid, subTypes.get(0));
    }

    /** The first palette of the SKU, or null. */
    public static String getDefaultPaletteGuid(final String skuGuid, final ItemSubType... subTypes) {
        final List<String> ids = PanelDataCenter.getSkuPaletteIds(skuGuid, subTypes);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** The SKU a template (or item) belongs to, "" when unknown. */
    public static String toSkuGuid(final String guid) {
        final List<String> skus = YmkDatabase.queryStrings(AppContext.getDatabase(), "SELECT SkuGUID FROM SkuTemplate WHERE GUID=? OR ItemGUID=?",
                guid != null ? guid : "", guid != null ? guid : "");
        return first(skus);
    }

    // ----------------------------------------------------------------------------------------
    // Try-it links

    /** The try-it link the activity was started with, or null. */
    public static SkuTryItUrl getTryItUrl(final Activity activity) {
        final Intent intent = activity != null ? activity.getIntent() : null;
        final Object url = intent != null ? intent.getSerializableExtra(EXTRA_TRY_IT_URL) : null;
        return url instanceof SkuTryItUrl ? (SkuTryItUrl) url : null;
    }

    /** Consumes the activity's try-it link once the template was applied. */
    public static void applyTemplate(final Activity activity, final TemplateData template) {
        consumeTryItUrl(activity);
    }

    public static void applyTemplate(final Activity activity, final PanelTemplate template) {
        consumeTryItUrl(activity);
    }

    private static void consumeTryItUrl(final Activity activity) {
        if (activity != null && activity.getIntent() != null) {
            activity.getIntent().removeExtra(EXTRA_TRY_IT_URL);
        }
    }

    public static void setTemplateLoaded(final boolean loaded) {
        templateLoaded = loaded;
    }

    /** True when the templates of the template data's SKU are installed. */
    public static Single<Boolean> downloadTemplateSkus(final Activity activity, final TemplateData template, final BeautyMode mode) {
        return Single.fromCallable(() -> template == null || TextUtils.isEmpty(template.getSkuId())
                || !PanelDataCenter.getSkuTemplates(template.getSkuId()).isEmpty()).subscribeOn(AppContext.BACKGROUND_SCHEDULER);
    }
}
