/*
 * Builds three lists of panel items (special, default and deletable) once, inside the constructor,
 * from a beauty mode, a palette GUID, a SKU and template IDs, and then answers which pattern GUIDs
 * the panel should show. initItems picks the path. Perfect and no-SKU products load built-in
 * patterns, either original defaults or the palette's own colors, plus downloaded deletable ones.
 * Every other SKU goes through initItemsBySku, which reads SKU-sourced patterns or the SKU's item
 * list and falls back to the template for its SKU type. When no default items were found and the
 * mode is not eye shadow, mode-wide DEFAULT patterns fill them in. getItemNames joins the lists
 * and, for real SKUs, removes hidden, blocked and non-preview patterns; the lists and the
 * customized flag are written only during construction.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.beautytool;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UnitLookup;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IapStore;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.PurchasePreferences;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * <pre>
 * mapping from [PaletteHolder, SkuMetadata, BeautyMode] to panel items
 *
 * 功能一，提供面版選項的相關資訊
 *
 * 功能二，負責重整面板選項的狀態
 *
 * </pre>
 */
@Deprecated
public final class BeautyToolPanelItemAdapter {

    private static final String TAG = "BeautyToolPanelItemAdapter";

    // 面板背後資料的模式
    private final BeautyMode beautyMode;

    /**
     * GUID of the palette the panel is built for. It is null when create receives no palette
     * holder, and it is compared with the ORIGINAL and EMPTY GUIDs to choose a loading path; null
     * matches neither of them.
     */
    private final String paletteGuid;

    /**
     * Variant key taken from the palette holder. When it is non-empty in the eye-shadow download
     * path, it narrows the downloaded patterns by source name.
     */
    private final String sourceName;
    /**
     * Template IDs that are passed only to the SKU-sourced pattern query in initItemsBySku.
     */
    private final List<Integer> templateIds;
    /**
     * Product metadata that selects the loading path. The non-built-in paths and the filters in
     * getItemNames call methods on it, so there it must not be null.
     */
    private final SkuMetadata sku;

    /**
     * Items that getItemNames lists first. This list is filled only for EYE_BROW in the built-in
     * path, in the order of the special eyebrow pattern list.
     */
    private final List<PanelItem> specialItems = new ArrayList<>();
    /**
     * Built-in or SKU patterns. refreshDeletableItems also reads this list in its eye-shadow
     * branch to skip patterns already listed here, so the list has to be filled before that call
     * to have any effect.
     */
    private final List<PanelItem> defaultItems = new ArrayList<>();
    /**
     * Downloaded patterns, plus collection and premium patterns when premium access applies, for
     * which UnitLookup finds no unit in this mode. The list is cleared and rebuilt on each
     * refresh.
     */
    private final List<PanelItem> deletableItems = new ArrayList<>();

    /**
     * Set to true when a palette-specific path runs: a non-original built-in palette, the
     * eye-shadow download branch, or a SKU palette other than EMPTY. Nothing resets it to false.
     */
    private boolean customized;

    /**
     * Unpacks the palette holder into its GUID and variant key. A null holder gives a null GUID
     * and an empty source name, so a built-in SKU then takes the custom-color branch and any other
     * SKU takes the SKU-palette branch.
     */
    @Deprecated
    public static BeautyToolPanelItemAdapter create(BeautyMode beautyMode,
                                                    SkuUnit2.PaletteHolder paletteHolder,
                                                    SkuMetadata sku,
                                                    List<Integer> templateIds) {
        return new BeautyToolPanelItemAdapter(
                beautyMode,
                paletteHolder != null ? paletteHolder.getPaletteGuid() : null,
                sku,
                paletteHolder != null ? paletteHolder.getVariantKey() : "",
                templateIds);
    }

    private BeautyToolPanelItemAdapter(BeautyMode beautyMode,
                                       String paletteGuid,
                                       SkuMetadata sku,
                                       String sourceName,
                                       List<Integer> templateIds) {
        this.beautyMode = beautyMode;
        this.paletteGuid = paletteGuid;
        this.sku = sku;
        this.sourceName = sourceName;
        this.templateIds = templateIds;
        Log.debug(TAG, "[BeautyToolPanelItemAdapter] mBeautyMode={" + beautyMode + "}, " +
                "mPaletteGUID='" + paletteGuid + "', " +
                "mSku={" + sku + "}");
        // Any Throwable from initItems is logged and swallowed, so construction never fails. The
        // lists may then be partly filled.
        try {
            initItems();
        } catch (Throwable e) {
            Log.error(TAG, e.getMessage(), e);
        }

        Log.debug(TAG, "[BeautyToolPanelItemAdapter] mSpecialItems={" + specialItems + "}");
        Log.debug(TAG, "[BeautyToolPanelItemAdapter] mDefaultItems={" + defaultItems + "}");
        Log.debug(TAG, "[BeautyToolPanelItemAdapter] mDeletableItems={" + deletableItems + "}");
    }

    /**
     * @return List<String> 回傳面板上有出現的 GUID (IDs, Items, etc.)
     */
    public List<String> getItemNames(boolean isUsePreviewID) {
        // The merge order (special, then deletable, then default) sets the order of the returned
        // GUIDs, and no duplicates are removed here.
        final List<PanelItem> allNames = new ArrayList<>();
        allNames.addAll(specialItems);
        allNames.addAll(deletableItems);
        allNames.addAll(defaultItems);

        final List<String> allNamesFiltered = new ArrayList<>();

        for (PanelItem item : allNames) {
            // When preview IDs are requested, patterns whose shape info is disabled are skipped;
            // otherwise every item is kept.
            if (isUsePreviewID && !item.enabled) {
                continue;
            }
            allNamesFiltered.add(item.patternGUID);
        }

        // Built-in products skip the visibility, blocking and preview filters entirely.
        if (SkuManager2.isPerfect(sku) ||
                SkuManager2.isNoSku(sku)) {
            return allNamesFiltered;
        }

        // 移除隱藏及封鎖的色號
        List<String> namesVisible = filterBlocked(Lists.newArrayList(
                Collections2.filter(
                        allNamesFiltered,
                        this::isVisible)));

        // Under quick launch, if the SKU has any preview IDs, only the visible, unblocked patterns
        // that are also preview IDs are returned. For example, visible [A,B,C] with previews [C,A]
        // gives [A,C]; an empty preview list leaves the visible list as it is.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            if (!CollectionUtils.isEmpty(SkuManager2.getInstance().getProductPreviewIds(sku.getGuid()))) {
                return Lists.newArrayList(Collections2.filter(
                        namesVisible,
                        this::isPresetItem));
            }
        }
        return namesVisible;
    }

    /**
     * Asks SkuManager2 whether this SKU hides the pattern.
     */
    private boolean isVisible(String pattern) {
        return !SkuManager2.getInstance().isItemHidden(sku.getGuid(), pattern);
    }

    /**
     * Fetches the SKU's preview ID list again on every call, so the filter does one lookup per
     * pattern.
     */
    private boolean isPresetItem(String pattern) {
        return SkuManager2.getInstance().getProductPreviewIds(sku.getGuid()).contains(pattern);
    }

    /**
     * Returns the default-item GUIDs in load order, without the enabled, visibility or blocking
     * filters.
     */
    public List<String> getDefaultItemNames() {
        List<String> names = Lists.newArrayList();
        for (PanelItem item : defaultItems) {
            names.add(item.patternGUID);
        }
        return names;
    }

    /**
     * Filtering applies only while the purchase account is on hold; otherwise the same list is
     * returned.
     */
    private List<String> filterBlocked(List<String> result) {
        if (!PurchasePreferences.isAccountOnHold()) {
            return result;
        }

        return Lists.newArrayList(Collections2.filter(result, p -> isNotBlocked(p)));
    }

    /**
     * A pattern counts as blocked when its GUID is in the item GUIDs of the IAP store's product ID
     * groups.
     */
    private static boolean isNotBlocked(String pattern) {
        return !IapStore.INSTANCE.getProductIdGroups().itemGuids.contains(pattern);
    }

    /**
     * Rebuilds deletableItems from downloaded patterns. Eye shadow with a palette reads them by
     * source name or by palette and drops any that are already default items; every other case
     * reads them by mode.
     */
    private void refreshDeletableItems(BeautyMode beautyMode, String paletteGUID) {
        deletableItems.clear();

        // 暫存在本地或是透過網路下載的色號
        List<String> patternGUIDs;
        if (paletteGUID != null && beautyMode == BeautyMode.EYE_SHADOW) {
            Log.debug(TAG, "[refreshDeletableItems] EYE_SHADOW");

            customized = true;
            // The source-name query uses the field and the palette query uses the parameter, but
            // both callers pass the field, so the two values are equal.
            patternGUIDs = !TextUtils.isEmpty(sourceName) ? PanelDataCenter.getPatternIdsBySourceName(paletteGuid, sourceName, Collections.<Integer>emptyList(), YMKPrimitiveData.SourceType.DOWNLOAD)
                    : PanelDataCenter.getPatternIdsByPalette(paletteGUID, YMKPrimitiveData.SourceType.DOWNLOAD);

            // Checks each download against defaultItems, for example downloads [A,B,C] with
            // defaults [B] leave [A,C].
            List<String> tempPatternGUIDs = new ArrayList<>(patternGUIDs.size());
            for (String patternGUID : patternGUIDs) {
                boolean isFound = false;
                for (PanelItem item : defaultItems) {
                    if (patternGUID.equals(item.patternGUID)) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    tempPatternGUIDs.add(patternGUID);
                }
            }
            patternGUIDs = tempPatternGUIDs;
        } else {
            Log.debug(TAG, "[refreshDeletableItems] not EYE_SHADOW");
            patternGUIDs = PanelDataCenter.getPatternIdsByMode(beautyMode, YMKPrimitiveData.SourceType.DOWNLOAD);
        }

        // Every mode except eye shadow is reversed, so [A,B,C] becomes [C,B,A]. Eye shadow is
        // never reversed, even when a null palette sent it through the by-mode branch.
        if (beautyMode != BeautyMode.EYE_SHADOW) {
            Collections.reverse(patternGUIDs);
        }

        // Collection and premium patterns are appended after the downloads, in that order, only
        // with premium access and a null or empty palette GUID.
        if (IAPInfo.getInstance().hasPremiumAccess() && TextUtils.isEmpty(paletteGUID)) {
            // 套裝的色號
            List<String> collectionPatternGUIDs = PanelDataCenter.getPatternIdsByMode(beautyMode, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION);

            // 進階的色號
            List<String> premiumPatternGUIDs = PanelDataCenter.getPatternIdsByMode(beautyMode, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM);

            patternGUIDs.addAll(collectionPatternGUIDs);
            patternGUIDs.addAll(premiumPatternGUIDs);
        }

        Log.debug(TAG, "[refreshDeletableItems] patternGUIDs={" + patternGUIDs + "}");

        // Patterns with no data are skipped, and any pattern that UnitLookup already resolves for
        // this mode stays out of the deletable list.
        for (String patternGUID : patternGUIDs) {
            YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(patternGUID);

            if (patternData == null) {
                continue;
            }

            if (UnitLookup.find(patternGUID, beautyMode) == null) {
                deletableItems.add(new PanelItem(patternData));
            }
        }

        Log.debug(TAG, "[refreshDeletableItems] mDeletableItems={" + deletableItems + "}");
    }

    public boolean isCustomized() {
        return customized;
    }

    /**
     * Fills the item lists; it is called once, from the constructor.
     */
    private void initItems() {

        // Perfect and no-SKU products are treated as built-in, and the built-in path loads
        // patterns without the SKU's items.
        if (SkuManager2.isPerfect(sku) || SkuManager2.isNoSku(sku)) {
            Log.debug(TAG, "[initItems] isBuiltin");
            final boolean isOriginal = YMKPrimitiveData.ProductDataItem.ORIGINAL.getGuid().equals(paletteGuid); // 原始

            List<String> patternGUIDs;

            // In the original branch only EYE_LINES and EYE_LASHES start from all of the mode's
            // pattern IDs. Other modes start empty, and every mode then gets the DEFAULT-source
            // patterns appended.
            if (isOriginal) {
                Log.debug(TAG, "[initItems] isOriginal");

                switch (beautyMode) {
                    case EYE_LINES:
                    case EYE_LASHES: {
                        patternGUIDs = PanelDataCenter.getAllPatternIds(beautyMode);
                        break;
                    }
                    default:
                        patternGUIDs = new ArrayList<>();
                }

                Log.debug(TAG, "[initItems] isEyeLines::patternGUIDs={" + patternGUIDs + "}");

                // 新的內建的色號資源
                List<String> newPatternGUIDs = PanelDataCenter.getPatternIdsByMode(beautyMode, YMKPrimitiveData.SourceType.DEFAULT);
                patternGUIDs.addAll(newPatternGUIDs);
                Log.debug(TAG, "[initItems] getPatternIds::patternGUIDs={" + patternGUIDs + "}");

                // 增加目前的瞳色
                if (beautyMode == BeautyMode.EYE_CONTACT && StatusManager.getInstance().getMakeupState() != null && StatusManager.getInstance().getMakeupState().getEyeContact() != null
                        && PanelDataCenter.getPalette(StatusManager.getInstance().getMakeupState().getEyeContact().getPaletteGuid(), true).getColorCount() > 0
                        && !"".equals(PanelDataCenter.getPalette(StatusManager.getInstance().getMakeupState().getEyeContact().getPaletteGuid(), true).getColor())) {
                    patternGUIDs.add(StatusManager.getInstance().getMakeupState().getEyeContact().getPatternGuid());
                    Log.debug(TAG, "[initItems] isEyeColor::patternGUIDs={" + patternGUIDs + "}");
                    // 增加目前的假髮
                } else if (beautyMode == BeautyMode.WIG && StatusManager.getInstance().getMakeupState() != null && StatusManager.getInstance().getMakeupState().getWig() != null
                        && StatusManager.getInstance().getMakeupState().getWig().getPaletteGuid() != null
                        && PanelDataCenter.getPalette(StatusManager.getInstance().getMakeupState().getWig().getPaletteGuid(), true).getColorCount() > 0
                        && !PanelDataCenter.getPalette(StatusManager.getInstance().getMakeupState().getWig().getPaletteGuid(), true).getColorValues().isEmpty()
                        && PanelDataCenter.getPattern(StatusManager.getInstance().getMakeupState().getWig().getPatternGuid()) != null
                        && ((PanelDataCenter.getPaletteIdForPattern(Objects.requireNonNull(PanelDataCenter.getPattern(StatusManager.getInstance().getMakeupState().getWig().getPatternGuid())).getGuid()) == null)
                        || (PanelDataCenter.getPaletteIdForPattern(Objects.requireNonNull(PanelDataCenter.getPattern(StatusManager.getInstance().getMakeupState().getWig().getPatternGuid())).getGuid()).isEmpty()))) {
                    patternGUIDs.add(StatusManager.getInstance().getMakeupState().getWig().getPatternGuid());
                    Log.debug(TAG, "[initItems] isWig::patternGUIDs={" + patternGUIDs + "}");
                }

            } else {
                Log.debug(TAG, "[initItems] !isOriginal");
                customized = true;

                // Lip stick gets no palette colors here. Other modes read the palette's CUSTOM
                // patterns and then append DEFAULT ones not already present, for example custom
                // [A,B] and default [B,C] give [A,B,C].
                if (beautyMode != BeautyMode.LIP_STICK) {
                    // 暫存在本地的自己的色號
                    patternGUIDs = YmkDatabase.ColorQueries.getPatternIds(AppContext.getDatabase(),
                            paletteGuid, YMKPrimitiveData.SourceType.CUSTOM);

                    Log.debug(TAG, "[initItems] getPatternIds::patternGUIDs={" + patternGUIDs + "}");

                    // 新的內建的自己的色號
                    for (YMKPrimitiveData.SourceType sourceType : new YMKPrimitiveData.SourceType[]{YMKPrimitiveData.SourceType.DEFAULT}) {
                        List<String> guids = YmkDatabase.ColorQueries.getPatternIds(AppContext.getDatabase(),
                                paletteGuid, sourceType);
                        Log.debug(TAG, "[initItems] sourceType=" + sourceType + ", Guids={" + guids + "}");
                        for (String guid : guids) {
                            if (!patternGUIDs.contains(guid)) {
                                patternGUIDs.add(guid);
                            }
                        }
                        Log.debug(TAG, "[initItems] sourceType=" + sourceType + ", patternGUIDs={" + patternGUIDs + "}");
                    }
                } else {
                    patternGUIDs = Collections.emptyList();
                }
            }


            // GUIDs that have no pattern data are dropped without notice.
            for (String p : patternGUIDs) {
                YMKPrimitiveData.PatternData data = PanelDataCenter.getPattern(p);
                if (data != null) {
                    defaultItems.add(new PanelItem(data));
                }
            }

            Log.debug(TAG, "[initItems] mDefaultItems={" + defaultItems + "}");

            // Of the modes handled here, only EYE_BROW adds special items.
            switch (beautyMode) {
                case LIP_STICK: {
                    // DO NOTHING
                    break;
                }
                case EYE_BROW: {
                    for (String specialPatternGUID : TemplateConsts.SPECIAL_EYEBROW_PATTERNS) {
                        final YMKPrimitiveData.PatternData data = PanelDataCenter.getPattern(specialPatternGUID);
                        if (data != null) {
                            specialItems.add(new PanelItem(data));
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            // Runs after defaultItems is filled so that the eye-shadow branch can skip patterns
            // that are already default items.
            refreshDeletableItems(beautyMode, paletteGuid);
        } else {
            Log.debug(TAG, "[initItems] !isBuiltin");
            initItemsBySku();
        }

        // Fallback after either path. Mode-wide DEFAULT patterns fill the empty defaults,
        // EYE_LINES also appends all of its pattern IDs, and EYE_BROW leaves out the special
        // eyebrow patterns.
        if (defaultItems.isEmpty() && beautyMode != BeautyMode.EYE_SHADOW) {
            Log.debug(TAG, "[initItems] mDefaultItems empty and not EYE_SHADOW");

            List<String> patterns = PanelDataCenter.getPatternIdsByMode(beautyMode, YMKPrimitiveData.SourceType.DEFAULT);
            if (beautyMode == BeautyMode.EYE_LINES) {
                patterns.addAll(PanelDataCenter.getAllPatternIds(beautyMode));
            }

            Log.debug(TAG, "[initItems] patterns={" + patterns + "}");

            for (String pattern : patterns) {
                YMKPrimitiveData.PatternData data = PanelDataCenter.getPattern(pattern);
                if (data != null) {
                    switch (beautyMode) {
                        case EYE_BROW: {
                            if (!TemplateConsts.SPECIAL_EYEBROW_PATTERNS.contains(data.getGuid())) {
                                defaultItems.add(new PanelItem(data));
                            }
                            break;
                        }
                        default:
                            defaultItems.add(new PanelItem(data));
                    }
                }
            }

            Log.debug(TAG, "[initItems] mDefaultItems={" + defaultItems + "}");
        }
    }

    // 透過 Sku 來公用此類別
    private void initItemsBySku() {
        // isNull is true only when paletteGuid equals the EMPTY holder's GUID, so a null
        // paletteGuid takes the palette branch.
        final boolean isNull = SkuUnit2.PaletteHolder.EMPTY.getPaletteGuid().equals(paletteGuid); // 無
        List<String> patternGUIDs;

        if (!isNull) {
            Log.debug(TAG, "[initItemsBySku] !isNull");
            customized = true;
            patternGUIDs = new ArrayList<>();

            for (YMKPrimitiveData.SourceType type : new YMKPrimitiveData.SourceType[]{YMKPrimitiveData.SourceType.SKU}) {
                // The result's value is cast without a check to a list of GUIDs. Only the SKU
                // source type is queried, and duplicates are dropped in first-seen order.
                List<String> ls = (List<String>) PanelDataCenter.queryPatternIds(paletteGuid, sourceName, templateIds, type).getValue();
                Log.debug(TAG, "[initItemsBySku] Guids={" + ls + "}");
                for (String s : ls) {
                    if (!patternGUIDs.contains(s)) {
                        patternGUIDs.add(s);
                    }
                }
            }

            Log.debug(TAG, "[initItemsBySku] patternGUIDs={" + patternGUIDs + "}");

            // When there are no SKU patterns, the deletable items are rebuilt and the mode-wide
            // DEFAULT patterns become the defaults. defaultItems is still empty at that call, so
            // the eye-shadow branch removes nothing there.
            if (patternGUIDs.isEmpty()) {
                refreshDeletableItems(beautyMode, paletteGuid);
                patternGUIDs = PanelDataCenter.getPatternIdsByMode(beautyMode, YMKPrimitiveData.SourceType.DEFAULT);
                Log.debug(TAG, "[initItemsBySku] patternGUIDs#isEmpty()={" + patternGUIDs + "}");
            }

            for (String p : patternGUIDs) {
                YMKPrimitiveData.PatternData data = PanelDataCenter.getPattern(p);
                if (data != null) {
                    defaultItems.add(new PanelItem(data));
                }
            }

            Log.debug(TAG, "[initItemsBySku] mDefaultItems={" + defaultItems + "}");
        } else {
            Log.debug(TAG, "[initItemsBySku] isNull");
            // Without a palette, the SKU's own item GUIDs become the defaults. If none of them
            // resolves to pattern data, the template for the SKU type supplies them.
            final Collection<SkuMetadata.ItemInfo> skuItems = sku.getItems();
            Log.debug(TAG, "[initItemsBySku] skuItems={" + skuItems + "}");
            for (SkuMetadata.ItemInfo item : skuItems) {
                YMKPrimitiveData.PatternData data = PanelDataCenter.getPattern(item.getGuid());
                if (data != null) {
                    defaultItems.add(new PanelItem(data));
                }
            }

            Log.debug(TAG, "[initItemsBySku] mDefaultItems={" + defaultItems + "}");

            if (defaultItems.isEmpty()) {
                defaultItems.addAll(loadSkuTemplateItems());
            }
        }
    }

    /**
     * Returns an empty collection when the SKU type has no template ID. Otherwise it loads the
     * template palette's patterns and skips unknown ones.
     */
    private Collection<PanelItem> loadSkuTemplateItems() {
        Collection<PanelItem> items = new ArrayList<>();

        String skuTemplateId = SkuTemplateUtils.getSkuTemplateId(sku.getSkuType());
        if (skuTemplateId == null) {
            return items;
        }

        // Casting null picks the SourceType overload, so no source-type value is passed.
        List<String> sapIds = PanelDataCenter.getPatternIdsByPalette(skuTemplateId, (YMKPrimitiveData.SourceType) null);
        for ( String sapId : sapIds) {
            YMKPrimitiveData.PatternData o = PanelDataCenter.getPattern(sapId);
            if (o != null) {
                items.add(new PanelItem(o));
            }
        }

        return items;
    }

    /**
     * Holds a pattern's GUID and whether its shape info is enabled. Only getItemNames reads
     * enabled, and only when preview IDs are requested.
     */
    private static final class PanelItem {
        public final String patternGUID;
        public final boolean enabled;

        public PanelItem(YMKPrimitiveData.PatternData data) {
            patternGUID = data.getGuid();
            enabled = data.getShapeInfo().isEnabled();
        }
    }
}
