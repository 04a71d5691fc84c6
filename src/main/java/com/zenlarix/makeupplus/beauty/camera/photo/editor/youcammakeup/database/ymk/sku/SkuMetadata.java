package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuInfo2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The metadata of a SKU (a product line of a brand) as the SKU service gives it: its GUID, name,
 * brand and customer, type and sub type, the items (shades) it offers and their attributes. The
 * source JSON is kept so the metadata can be stored and copied as it came.
 */
public class SkuMetadata {
    private final JSONObject json;
    private final String language;
    private final List<ItemInfo> items;
    private final List<AttributeMetadata> attributes;
    private boolean preserved;

    public SkuMetadata(final JSONObject json, final String language) {
        this.json = json;
        this.language = language;
        this.preserved = json.optBoolean("preserved");
        final List<ItemInfo> items = new ArrayList<>();
        final JSONArray itemArray = json.optJSONArray("items");
        for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
            final JSONObject item = itemArray.optJSONObject(i);
            if (item != null) {
                items.add(new ItemInfo(item));
            }
        }
        this.items = Collections.unmodifiableList(items);
        final List<AttributeMetadata> attributes = new ArrayList<>();
        final JSONArray attributeArray = json.optJSONArray("attributes");
        for (int i = 0; attributeArray != null && i < attributeArray.length(); i++) {
            final JSONObject attribute = attributeArray.optJSONObject(i);
            if (attribute != null) {
                attributes.add(new AttributeMetadata(attribute));
            }
        }
        this.attributes = Collections.unmodifiableList(attributes);
    }

    /** A metadata that carries only a SKU id, e.g. a marker for "no SKU". */
    public SkuMetadata(final String skuId) {
        this(new Builder(skuId).json, "");
    }

    /** A copy of another metadata, read again from its JSON. */
    public SkuMetadata(final SkuMetadata other) {
        this(copyOf(other.json), other.language);
        this.preserved = other.preserved;
    }

    private static JSONObject copyOf(final JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when both are null, or both have the same GUID and last modified time. */
    public static boolean isSame(final SkuMetadata a, final SkuMetadata b) {
        if (a == null || b == null) {
            return a == b;
        }
        return TextUtils.equals(a.getGuid(), b.getGuid()) && a.getLastModified() == b.getLastModified();
    }

    /** The GUID of what the metadata stands for: the SKU, or the SKU set for SKU set metadata. */
    public String getGuid() {
        return json.optString("guid", getSkuGuid());
    }

    public String getSkuGuid() {
        return json.optString("skuGUID");
    }

    public String getSkuId() {
        return getSkuGuid();
    }

    /** The numeric id of the SKU. */
    public long getId() {
        return json.optLong("skuId");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getProductName() {
        return json.optString("productName");
    }

    public String getBrandName() {
        return json.optString("brandName", getVendor());
    }

    public String getAlternateName() {
        return json.optString("alternateName");
    }

    public String getVendor() {
        return json.optString("vendor");
    }

    /** The vendor the brand menu lists the SKU under: the app's own SKU is the default vendor's (the own brand). */
    public String getVendorName() {
        return SkuManager2.isPerfectId(getGuid()) ? SkuInfo2.DEFAULT.getVendorName() : getVendor();
    }

    public Long getCustomerId() {
        return json.optLong("customerId");
    }

    public String getCustomerGuid() {
        return json.optString("customerGUID");
    }

    public String getSkuSeriesId() {
        return json.optString("skuSeriesId");
    }

    /** The feature the SKU is for, e.g. "lipstick". */
    public String getType() {
        return json.optString("type");
    }

    public String getSkuType() {
        return getType();
    }

    public String getSubType() {
        return json.optString("subType");
    }

    public String getSubtype() {
        return getSubType();
    }

    public long getCode() {
        return getId();
    }

    public String getPath() {
        return json.optString("path");
    }

    /** When the SKU starts and stops being offered (ms since the epoch). */
    public long getStartTime() {
        return json.optLong("startTime", Long.MIN_VALUE);
    }

    public long getEndTime() {
        return json.optLong("endTime", Long.MAX_VALUE);
    }

    public String getImageZipUrl() {
        return json.optString("imageZipURL");
    }

    public String getImageZipMd5() {
        return json.optString("imageZipMd5");
    }

    public String getContentZipUrl() {
        return json.optString("contentZipURL");
    }

    public String getContentZipMd5() {
        return json.optString("contentZipMd5");
    }

    public String getDfpZipUrl() {
        return json.optString("dfpZipURL");
    }

    public String getDfpZipMd5() {
        return json.optString("dfpZipMd5");
    }

    /** The DFP (ad unit) package of the SKU, or null when it has none. */
    public URI getDfpUrl() {
        final String url = json.optString("dfpZipURL");
        return TextUtils.isEmpty(url) ? null : toUri(url);
    }

    public String getExtraInfo() {
        return json.optString("extraInfo");
    }

    public void setExtraInfo(final String extraInfo) {
        put("extraInfo", extraInfo);
    }

    public String getCustomInfo() {
        return json.optString("customInfo");
    }

    public void setCustomInfo(final String customInfo) {
        put("customInfo", customInfo);
    }

    private void put(final String key, final String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public long getLastModified() {
        return json.optLong("lastModified");
    }

    public boolean isEnabled() {
        return json.optBoolean("enabled", true);
    }

    /** How the SKU's files are obtained, e.g. "DOWNLOAD". */
    public String getDownloadType() {
        return json.optString("downloadType");
    }

    /**
     * The service's status of the SKU ("status"): OK when absent, NOT_FOUND or NOT_SUPPORT as sent
     * (case and separators ignored); any other value counts as NOT_FOUND.
     */
    public Status getStatus() {
        final String status = json.optString("status").replaceAll("[^A-Za-z]", "").toUpperCase(java.util.Locale.US);
        if (status.isEmpty() || "OK".equals(status)) {
            return Status.OK;
        }
        return "NOTSUPPORT".equals(status) ? Status.NOT_SUPPORT : Status.NOT_FOUND;
    }

    /** True when the SKU is marked deleted ("deleted"). */
    public boolean isDeleted() {
        return json.optBoolean("deleted");
    }

    public boolean isPreserved() {
        return preserved;
    }

    public void setPreserved(final boolean preserved) {
        this.preserved = preserved;
    }

    public String getLanguage() {
        return language;
    }

    public List<ItemInfo> getItems() {
        return items;
    }

    public List<AttributeMetadata> getAttributes() {
        return attributes;
    }

    /** The GUIDs of the SKU set's items, for a SKU that stands for a SKU set. */
    public List<String> getSetItems() {
        final List<String> guids = new ArrayList<>();
        for (ItemInfo item : items) {
            guids.add(item.getGuid());
        }
        return guids;
    }

    /**
     * The ids of the layers a face contour SKU draws ("layerIds"), in their order; empty when the
     * SKU lists none. Entries that are not numbers are skipped.
     */
    public List<Integer> getLayerIds() {
        final List<Integer> ids = new ArrayList<>();
        final JSONArray array = json.optJSONArray("layerIds");
        for (int i = 0; array != null && i < array.length(); i++) {
            final Object id = array.opt(i);
            if (id instanceof Number) {
                ids.add(((Number) id).intValue());
            } else if (id instanceof String && ((String) id).trim().matches("-?\\d+")) {
                ids.add(Integer.parseInt(((String) id).trim()));
            }
        }
        return ids;
    }

    /** The GUIDs of the patterns the SKU's layers use ("patternIds"); empty when it lists none. */
    public List<String> getPatternIds() {
        final List<String> ids = new ArrayList<>();
        final JSONArray array = json.optJSONArray("patternIds");
        for (int i = 0; array != null && i < array.length(); i++) {
            final String id = array.optString(i);
            if (!TextUtils.isEmpty(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public JSONObject toJson() {
        return json;
    }

    /** The service's status of one SKU. */
    public enum Status {
        OK,
        NOT_FOUND,
        NOT_SUPPORT
    }

    /** An item (shade) of the SKU with its shop links. */
    public static class ItemInfo {
        private final JSONObject json;

        public ItemInfo(final JSONObject json) {
            this.json = json;
        }

        public String getGuid() {
            return json.optString("itemGUID");
        }

        public String getItemGuid() {
            return getGuid();
        }

        public String getName() {
            return json.optString("name");
        }

        /** The product id the item is sold under. */
        public String getProductId() {
            return json.optString("productId");
        }

        public String getDescription() {
            return json.optString("description");
        }

        /** The item's colors as comma separated hex values, such as "FF0000,00FF00". */
        public String getColor() {
            return json.optString("color");
        }

        public boolean isPromoted() {
            return json.optBoolean("promoted");
        }

        public URI getShoppingUri() {
            return toUri(json.optString("shoppingURL"));
        }

        public URI getFreeSampleUri() {
            return toUri(json.optString("freeSampleURL"));
        }

        public URI getMoreInfoUri() {
            return toUri(json.optString("moreInfoURL"));
        }

        /** The sponsor's try-it page of the item. */
        public String getTryItUrl() {
            return json.optString("tryItURL");
        }
    }

    /** An attribute of one of the SKU's items. */
    public static class AttributeMetadata {
        private final JSONObject json;

        public AttributeMetadata(final JSONObject json) {
            this.json = json;
        }

        public String getItem() {
            return json.optString("item");
        }

        public String getName() {
            return json.optString("name");
        }

        public String getValue() {
            return json.optString("value");
        }
    }

    /** Builds a metadata from its parts, e.g. the metadata a SKU set stands for. */
    public static class Builder {
        private final JSONObject json = new JSONObject();

        public Builder(final String skuId) {
            put("skuGUID", skuId);
        }

        public Builder setName(final String name) {
            return put("name", name);
        }

        public Builder setType(final String type) {
            return put("type", type);
        }

        /** The GUID of the SKU set the metadata stands for. */
        public Builder setGuid(final String guid) {
            return put("guid", guid);
        }

        private Builder put(final String key, final Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public SkuMetadata build() {
            return new SkuMetadata(json, "");
        }
    }

    static URI toUri(final String value) {
        try {
            return URI.create(value != null ? value : "");
        } catch (IllegalArgumentException e) {
            return URI.create("");
        }
    }
}
