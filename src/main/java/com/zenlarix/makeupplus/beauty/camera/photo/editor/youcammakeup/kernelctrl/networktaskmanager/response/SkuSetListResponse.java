/*
 * Gson model for a list of SKU sets. Each record in result wraps one SkuSet2 payload, which in
 * turn holds SkuItem entries and SupportedPattern entries. The no-argument constructors set
 * defaults that stay in place when a JSON key is absent. @SerializedName maps the snake_case JSON
 * keys onto the camel-case fields.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.google.gson.annotations.SerializedName;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.pf.common.annotation.KeepAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@KeepAnnotation
public final class SkuSetListResponse extends GsonResponse {
    /**
     * Empty by default, so getSkuSets returns an empty list when the reply carries no result
     * array.
     */
    private final List<SkuSetRecord> result = Collections.emptyList();

    /**
     * Copies each record's payload into a new list in the order of result. A record with no
     * payload adds a null entry, so callers should check each element.
     */
    public List<SkuSet2> getSkuSets()
    {
        List<SkuSet2> skuSetList = new ArrayList<>();
        for (SkuSetRecord skuSetRecord: result)
        {
            skuSetList.add(skuSetRecord.payload);
        }
        return skuSetList;
    }

    /**
     * One entry of result. Only payload is read by getSkuSets, while guid, type, expiredDate and
     * lastModified are kept as they arrive.
     */
    @KeepAnnotation
    public static final class SkuSetRecord
    {
        public final String guid;
        public final String type;
        public final SkuSet2 payload;
        public final String expiredDate;
        public final long lastModified;

        /**
         * Empty strings, a null payload and zero are the values a record keeps for keys the JSON
         * omits.
         */
        public SkuSetRecord()
        {
            guid = "";
            type = "";
            payload = null;
            expiredDate = "";
            lastModified = 0;
        }
    }

    @KeepAnnotation
    public static final class SkuSet2
    {
        @SerializedName("skuset_id") public final String skuSetId;
        public final String type;
        public final String name;
        public final String thumbnail;
        @SerializedName("shopping_url") public final String shoppingUrl;
        public final String vendor;
        @SerializedName("customer_id") public final String customerId;
        @SerializedName("makeup_version") public final int makeupVersion;
        public final long lastModified;
        private final List<SkuItem> items;
        @SerializedName("supported_patterns") private final List<SupportedPattern> supportedPatterns;

        /**
         * The list fields default to empty lists, so getItems and getSupportedPatterns have a list
         * to wrap even when the JSON has no items or supported_patterns.
         */
        SkuSet2()
        {
            skuSetId = "";
            type = "";
            name = "";
            thumbnail = "";
            shoppingUrl = "";
            vendor = "";
            customerId = "";
            makeupVersion = 0;
            lastModified = 0;
            items = Collections.emptyList();
            supportedPatterns = Collections.emptyList();
        }

        /**
         * Stores the given lists without copying, so later changes to those lists show through
         * getItems and getSupportedPatterns.
         */
        public SkuSet2(String skuSetId, String type, String name, String thumbnail, String shoppingUrl, String vendor, String customerId, int makeupVersion, long lastModified, List<SkuItem> items, List<SupportedPattern> supportedPatterns)
        {
            this.skuSetId = skuSetId;
            this.type = type;
            this.name = name;
            this.thumbnail = thumbnail;
            this.shoppingUrl = shoppingUrl;
            this.vendor = vendor;
            this.customerId = customerId;
            this.makeupVersion = makeupVersion;
            this.lastModified = lastModified;
            this.items = items;
            this.supportedPatterns = supportedPatterns;
        }

        /**
         * Returns a read-only view. Callers cannot add or remove items, but the view still tracks
         * the underlying list.
         */
        public List<SkuItem> getItems()
        {
            return Collections.unmodifiableList(items);
        }

        public List<SupportedPattern> getSupportedPatterns()
        {
            return Collections.unmodifiableList(supportedPatterns);
        }
    }

    /**
     * Pairs a SKU guid with an item guid, read from sku_guid and item_guid.
     */
    @KeepAnnotation
    public static final class SkuItem
    {
        @SerializedName("sku_guid") public final String skuGuid;
        @SerializedName("item_guid") public final String itemGuid;

        SkuItem()
        {
            skuGuid = "";
            itemGuid = "";
        }

        public SkuItem(String skuGuid, String itemGuid)
        {
            this.skuGuid = skuGuid;
            this.itemGuid = itemGuid;
        }
    }

    /**
     * Pattern entry of a SKU set. Its color references use the
     * SkuSetSupportedPattern.ColorReference type.
     */
    @KeepAnnotation
    public static final class SupportedPattern
    {
        @SerializedName("pattern_guid") public final String patternGuid;
        public final String thumbnail;
        @SerializedName("ombre_range") public final float ombreRange;
        @SerializedName("ombre_line_offset") public final float ombreLineOffset;
        @SerializedName("color_references") private final List<SkuSetSupportedPattern.ColorReference> colorReferences;

        SupportedPattern()
        {
            patternGuid = "";
            thumbnail = "";
            colorReferences = Collections.emptyList();
            // 0.4 is the ombreRange a pattern keeps when its JSON has no ombre_range key, while
            // ombreLineOffset defaults to 0.
            ombreRange = 0.4F;
            ombreLineOffset = 0F;
        }

        public SupportedPattern(String patternGuid, String thumbnail, float ombreRange, float ombreLineOffset, List<SkuSetSupportedPattern.ColorReference> colorReferences)
        {
            this.patternGuid = patternGuid;
            this.thumbnail = thumbnail;
            this.ombreRange = ombreRange;
            this.ombreLineOffset = ombreLineOffset;
            this.colorReferences = colorReferences;
        }

        /**
         * Read-only view of the color references, with the same view rules as SkuSet2.getItems.
         */
        public List<SkuSetSupportedPattern.ColorReference> getColorReferences()
        {
            return Collections.unmodifiableList(colorReferences);
        }
    }
}
