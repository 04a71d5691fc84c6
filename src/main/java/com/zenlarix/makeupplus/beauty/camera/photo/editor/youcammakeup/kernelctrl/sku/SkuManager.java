/*
 * Read-only lookups of SKU data by GUID over a SkuRepository. Single-SKU queries fetch either
 * SkuMetadata or SkuInfo for a GUID and pick one field. When the repository has nothing, they fall
 * back to null, "" or an UNDEFINED constant, and the PERFECT_METADATA sentinel is answered as
 * having no items or attributes. List queries start from repository.querySkus and filter by
 * supported mode, items, collection type, white list and deletion. They then build vendor lists
 * deduplicated by display name, path or code. The manager holds no state besides the repository,
 * and pending GUIDs are handed to the SkuManager2 singleton.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuInfo2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SkuManager {

    /**
     * The single source of SKU data for every query here.
     */
    private final SkuRepository repository;

    SkuManager(@NonNull SkuRepository repository) {
        this.repository = Objects.requireNonNull(repository);
    }

    /**
     * A facade over the ready SKUs of the device language, as they are at the call.
     */
    public static SkuManager getInstance() {
        // Every call builds a new manager around SkuManager2.defaultLookup(); nothing is cached in
        // this class.
        return new SkuManager(SkuManager2.defaultLookup());
    }

    @Nullable public SkuMetadata findSku(@Nullable String skuGuid) {
        // Deleted SKUs are excluded.
        return findSkuMetadata(skuGuid, false);
    }

    @Nullable public SkuMetadata findSkuMetadata(@Nullable String skuGuid,
                                                 boolean includeDeletedSku) {
        return repository.getSkuMetadata(skuGuid, includeDeletedSku);
    }

    @Nullable
    public SkuMetadata findSkuWithCandidates(String skuGuid,
                                             String actionType,
                                             Collection<String> candidates) {
        return repository.findSkuWithCandidates(skuGuid, actionType, candidates);
    }

    @Nullable public SkuMetadata.ItemInfo findSkuEntry(@Nullable String skuGuid,
                                                           @NonNull String itemGuid,
                                                           boolean includeDeletedSku) {
        SkuMetadata skuMetadata = repository.getSkuMetadata(skuGuid, includeDeletedSku);
        // PERFECT_METADATA is a sentinel compared by identity, and it yields no entry.
        if (skuMetadata == SkuManager2.PERFECT_METADATA) {
            return null;
        }

        // Linear scan; the first entry whose GUID equals itemGuid wins.
        for (SkuMetadata.ItemInfo entry : skuMetadata.getItems()) {
            if (entry.getGuid().equals(itemGuid)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * The item of the SKU that templateId stands for: the item with that GUID, else the item whose
     * own template (see SkuTemplateUtils.getTemplateGuid) is templateId. With bound set, its
     * pattern or its palette template may match. Null when none does.
     */
    @Nullable public SkuMetadata.ItemInfo findSkuItem(@Nullable String skuGuid,
                                                      @Nullable String templateId,
                                                      boolean bound,
                                                      boolean includeDeletedSku) {
        SkuMetadata skuMetadata = repository.getSkuMetadata(skuGuid, includeDeletedSku);
        if (skuMetadata == SkuManager2.PERFECT_METADATA || TextUtils.isEmpty(templateId)) {
            return null;
        }
        String skuType = skuMetadata.getType();
        // Exact item GUID matches are tried over all items before any template match. With items A
        // (whose template is X) and B (whose GUID is X), templateId X finds B, not A.
        for (SkuMetadata.ItemInfo entry : skuMetadata.getItems()) {
            if (templateId.equals(entry.getGuid())) {
                return entry;
            }
        }
        // With bound set, only the pattern and palette ids are compared; without it, only the
        // item's own template GUID is compared.
        for (SkuMetadata.ItemInfo entry : skuMetadata.getItems()) {
            if (bound ? templateId.equals(SkuTemplateUtils.getPatternId(skuType, entry.getGuid(), null))
                    || templateId.equals(SkuTemplateUtils.getPaletteId(skuType, entry.getGuid(), null))
                    : templateId.equals(SkuTemplateUtils.getTemplateGuid(skuType, entry.getGuid(), null))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The name of the SKU item that templateId stands for; "" when none.
     */
    @NonNull public String findTitle(@Nullable String skuGuid, @Nullable String templateId, boolean includeDeletedSku) {
        // Passes bound as false, so only an item GUID or an item's own template GUID matches.
        SkuMetadata.ItemInfo item = findSkuItem(skuGuid, templateId, false, includeDeletedSku);
        return item != null ? item.getName() : "";
    }

    /**
     * The description of the SKU item that templateId stands for; "" when none.
     */
    @NonNull public String findDescription(@Nullable String skuGuid, @Nullable String templateId, boolean includeDeletedSku) {
        SkuMetadata.ItemInfo item = findSkuItem(skuGuid, templateId, false, includeDeletedSku);
        return item != null ? item.getDescription() : "";
    }

    @Nullable public SkuMetadata.AttributeMetadata findSkuAttribute(@Nullable String skuGuid,
                                                                    @NonNull String item,
                                                                    boolean includeDeletedSku) {
        // The sentinel SKU returns null before the scan; otherwise the first attribute whose item
        // equals the given item wins.
        SkuMetadata skuMetadata = repository.getSkuMetadata(skuGuid, includeDeletedSku);
        if (skuMetadata == SkuManager2.PERFECT_METADATA) {
            return null;
        }

        for (SkuMetadata.AttributeMetadata attributeMetadata : skuMetadata.getAttributes()) {
            if (attributeMetadata.getItem().equals(item)) {
                return attributeMetadata;
            }
        }

        return null;
    }

    @Nullable public String getSkuTitle(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getTitle() : null;
    }

    @Nullable public String getSkuSubtitle(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getSubtitle() : null;
    }

    @Nullable public String getSkuDescription(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getDescription() : null;
    }

    @Nullable public PanelDataCenter.LocalizedText getSkuIcon(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getIcon() : null;
    }

    @Nullable public String getSkuThumbnail(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getThumbnail() : null;
    }

    @Nullable public String getSkuBrand(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getBrand() : null;
    }

    @Nullable public String getSkuColor(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getColor() : null;
    }

    @Nullable public String getSkuShade(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getShade() : null;
    }

    @Nullable public PanelDataCenter.LocalizedText getSkuBanner(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getBanner() : null;
    }

    @Nullable public PanelDataCenter.LocalizedText getSkuBadge(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getBadge() : null;
    }

    @NonNull public String getSkuLabel(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getLabel() : "";
    }

    @NonNull public String getSkuDisplayName(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        if (skuInfo != null) {
            // Prefers the display name and falls back to the full name when it is empty: a display
            // name "" with full name "Rose Matte" gives "Rose Matte".
            return TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getFullName() : skuInfo.getDisplayName();
        }

        return "";
    }

    public boolean hasSkuDisplayName(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null && !TextUtils.isEmpty(skuInfo.getDisplayName());
    }

    @NonNull
    public String getSkuShortName(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        if (skuInfo != null) {
            // Same preference as getSkuDisplayName, with the short name as the fallback.
            return TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getShortName() : skuInfo.getDisplayName();
        }

        return "";
    }

    @NonNull public String getSkuUrl(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getUrl() : "";
    }

    @NonNull public String getSkuAttribute(@Nullable String skuGuid, @NonNull String name, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getAttribute(name) : "";
    }

    @SuppressWarnings("unused")
    @NonNull public String getSkuTag(@Nullable String skuGuid, @NonNull String name, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getTag(name) : "";
    }

    @NonNull public String getSkuStyleName(@Nullable String skuGuid, boolean includeDeletedSku) {
        // The perfect style id is answered from the string resource before the repository is
        // asked, so it needs no stored SKU.
        if (SkuManager2.isPerfectId(skuGuid)) {
            return Globals.getInstance().getString(R.string.common_perfect_style);
        }

        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getStyleName() : "";
    }

    @NonNull public String getSkuStyleSubtitle(@Nullable String skuGuid, boolean includeDeletedSku) {
        // Same shortcut as getSkuStyleName.
        if (SkuManager2.isPerfectId(skuGuid)) {
            return Globals.getInstance().getString(R.string.common_perfect_style);
        }

        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getStyleSubtitle() : "";
    }

    @NonNull public String getSkuLocalizedValue(@Nullable String skuGuid, @NonNull String name, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getLocalizedValue(name) : "";
    }

    @NonNull public String getSkuLocalizedLabel(@Nullable String skuGuid, @NonNull String name, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getLocalizedLabel(name) : "";
    }

    @NonNull public String getSkuLocalizedText(@Nullable String skuGuid, @NonNull String name, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getLocalizedText(name) : "";
    }

    @NonNull public String getSkuActionLabel(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        if (skuInfo != null) {
            // A non-empty display name wins over the action label.
            return TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getActionLabel() : skuInfo.getDisplayName();
        }

        return "";
    }

    @NonNull public SkuInfo.ButtonAction getSkuButtonAction(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        // An unknown SKU gives UNDEFINED, so isPurchasable returns false for it.
        return skuInfo != null ? skuInfo.getButtonAction() : SkuInfo.ButtonAction.UNDEFINED;
    }

    @NonNull public SkuInfo.ButtonImage getSkuButtonImage(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null ? skuInfo.getButtonImage() : SkuInfo.ButtonImage.UNDEFINED;
    }

    /**
     * A SKU is purchasable when its button opens the shop.
     */
    public boolean isPurchasable(@Nullable String skuGuid, boolean includeDeletedSku) {
        return getSkuButtonAction(skuGuid, includeDeletedSku) == SkuInfo.ButtonAction.SHOPPING;
    }

    public boolean hasSkuTag(@Nullable String skuGuid, @NonNull String name, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null && skuInfo.hasTag(name);
    }

    @SuppressWarnings("SameParameterValue")
    public boolean hasSkuFlag(@Nullable String skuGuid, @NonNull String name, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null && skuInfo.hasFlag(name);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean hasSku(@Nullable String skuGuid, boolean includeDeletedSku) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeDeletedSku);
        return skuInfo != null;
    }

    @NonNull
    public List<SkuMetadata> getSkusWithFilter(@NonNull SkuQuery settings) {
        // Kept SKUs stay in repository order.
        List<SkuMetadata> skus = new ArrayList<>();
        List<SkuMetadata> allSkus =
                repository.querySkus(settings.type, true, settings.itemSubTypes);

        ConsultationModeUnit.logEvent(SkuManager.class.getSimpleName(),
                "[getSkusWithFilter] " + "all skus in type " + settings.type + " is " + Collections2.transform(allSkus, m -> describeSku(m)));

        ConsultationModeUnit.logEvent(SkuManager.class.getSimpleName(),
                "[getSkusWithFilter] " + "setting support mode " + settings.supportModes + " white list " + settings.whiteList + " includeNonDeletedSkus " + settings.includeNonDeletedSkus + " useOnlyWhiteListSkus " + settings.useOnlyWhiteListSkus);

        for (SkuMetadata metadata : allSkus) {
            SupportedMode currentSupportMode = SupportedMode.of(metadata);
            // Supported mode is checked first, so a SKU of an unsupported mode is dropped even
            // when its GUID is on the white list.
            if (!settings.supportModes.contains(currentSupportMode)) {
                ConsultationModeUnit.logEvent(SkuManager.class.getSimpleName(),
                        "[getSkusWithFilter] " + metadata.getGuid() + " is filtered by SupportedMode, its SupportedMode=" + currentSupportMode);
                continue;
            }

            // SKUs with no items are dropped without a log entry, and so are MAKEUP_COLLECTION
            // SKUs unless includeCollections is set.
            if (!CollectionUtils.isEmpty(metadata.getItems()) &&
                    (settings.includeCollections || !TextUtils.equals("MAKEUP_COLLECTION", metadata.getType()))) {
                // The white list overrides deletion, so a deleted white-listed SKU is kept. A SKU
                // off the list is kept only when useOnlyWhiteListSkus is false,
                // includeNonDeletedSkus is true and the SKU is not deleted.
                if(settings.whiteList.contains(metadata.getGuid())){
                    skus.add(metadata);
                } else if (!settings.useOnlyWhiteListSkus &&
                        (settings.includeNonDeletedSkus && !metadata.isDeleted())) {
                    skus.add(metadata);

                } else {
                    ConsultationModeUnit.logEvent(SkuManager.class.getSimpleName(),
                            "[getSkusWithFilter] " + metadata.getGuid() + " is filtered, isDeleted=" + metadata.isDeleted());
                }
            }

        }

        ConsultationModeUnit.logEvent(SkuManager.class.getSimpleName(),
                "[getSkusWithFilter] return skus with size " + skus.size());

        return skus;
    }

    /**
     * Null-safe label for the log line, so a null entry prints as NullMetadata.
     */
    private static String describeSku(SkuMetadata m) {
        return null != m ? m.getGuid() : "NullMetadata";
    }

    @NonNull
    public List<SkuInfo2> getSkuVendors(@NonNull SkuQuery settings) {
        List<SkuInfo2> vendors = new ArrayList<>();

        ConsultationModeUnit.logEvent(SkuManager.class.getSimpleName(),
                "[getSkuVendors] " + "filter setting " + settings);

        List<SkuMetadata> filteredSkus = getSkusWithFilter(settings);

        // Keeps the first SKU seen for each display name and drops later SKUs with an equal name.
        for (SkuMetadata skuMetadata : filteredSkus) {
            SkuInfo2 skuVendor = new SkuInfo2(skuMetadata);

            boolean isAlreadyExisting = false;
            for (SkuInfo2 vendorInfo : vendors) {
                if (skuVendor.getDisplayName().equals(vendorInfo.getDisplayName())) {
                    isAlreadyExisting = true;
                }
            }
            if (!isAlreadyExisting) {
                vendors.add(skuVendor);
            }
        }
        // Sorted by display name with String.compareTo, which is case-sensitive, so "Zeta" comes
        // before "alpha".
        Collections.sort(vendors, (infoLeft, infoRight)
                -> SkuManager.compareVendors(infoLeft, infoRight));

        ConsultationModeUnit.logEvent(SkuManager.class.getSimpleName(),
                "[getSkuVendors] " + "return with vendor size " + vendors.size());
        return vendors;
    }

    private static int compareVendors(SkuInfo2 vendorLeft, SkuInfo2 vendorRight) {
        return vendorLeft.getDisplayName().compareTo(vendorRight.getDisplayName());
    }

    @NonNull
    public List<SkuInfo2> getUniqueSkuVendors(@NonNull SkuQuery settings) {
        // Unlike getSkuVendors, this result is not sorted: vendors with a path come first in
        // filter order, then vendors without one.
        List<SkuInfo2> vendors = new ArrayList<>();
        List<SkuMetadata> metadatas = new ArrayList<>();

        ConsultationModeUnit.logEvent(SkuManager.class.getSimpleName(),
                "[getSkuVendors] " + "filter setting " + settings);

        // vendors with a path are unique by path, the others by vendor id
        List<SkuInfo2> skusWithPath = new ArrayList<>();
        List<SkuMetadata> filteredSkus = getSkusWithFilter(settings);
        for (SkuMetadata skuMetadata : filteredSkus) {
            // An empty path sends the SKU to the second pass; SKUs with a path are deduplicated
            // here by path, keeping the first seen.
            if (TextUtils.isEmpty(skuMetadata.getPath())) {
                metadatas.add(skuMetadata);
            } else {
                SkuInfo2 skuVendor = new SkuInfo2(skuMetadata);
                boolean isAlreadyExisting = false;
                for (SkuInfo2 vendorInfo : skusWithPath) {
                    if (skuVendor.getPath().equals(vendorInfo.getPath())) {
                        isAlreadyExisting = true;
                    }
                }
                if (!isAlreadyExisting) {
                    skusWithPath.add(skuVendor);
                }
            }
        }
        vendors.addAll(skusWithPath);

        List<SkuInfo2> skusWithoutPath = new ArrayList<>();
        for (SkuMetadata skuMetadata : metadatas) {
            SkuInfo2 skuVendor = new SkuInfo2(skuMetadata);
            boolean isAlreadyExisting = false;
            for (SkuInfo2 vendorInfo : skusWithoutPath) {
                // Vendors without a path are deduplicated by code, keeping the first SKU seen for
                // each code.
                if (skuVendor.getCode() == vendorInfo.getCode()) {
                    isAlreadyExisting = true;
                }
            }
            if (!isAlreadyExisting) {
                skusWithoutPath.add(skuVendor);
            }
        }
        vendors.addAll(skusWithoutPath);

        return vendors;
    }

    @NonNull
    public List<SkuMetadata> getSkusByTypes(String skuType, ItemSubType... subTypes) {
        // Calling with no subtypes passes an empty subtype list; the true flag is the same one
        // getSkusWithFilter passes.
        return repository.querySkus(skuType, true, Arrays.asList(subTypes));
    }

    public String getSkuInfoValue(String skuGuid, String key) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, false);
        // Deleted SKUs are not consulted, and an unknown SKU gives "".
        return skuInfo != null ? skuInfo.getInfoValue(key) : "";
    }

    /**
     * Queues the SKU GUIDs of a try-on result (of the given SKU type) so that the next sku id list
     * request asks for them.
     */
    public void addPendingGuids(String skuType, List<String> skuGuids) {
        // Each GUID is queued separately on the SkuManager2 singleton, in list order; an empty
        // list queues nothing.
        for (String guid : skuGuids) {
            SkuManager2.getInstance().addPendingGuid(guid);
        }
    }

}
