package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset;

/**
 * An item of a SKU set: the SKU and the SKU item (shade) it stands for.
 */
public class SkuSetItem {
    private final long skuSetId;
    private final String skuGuid;
    private final String itemGuid;

    public SkuSetItem(final long skuSetId, final String skuGuid, final String itemGuid) {
        this.skuSetId = skuSetId;
        this.skuGuid = skuGuid;
        this.itemGuid = itemGuid;
    }

    public long getSkuSetId() {
        return skuSetId;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getItemGuid() {
        return itemGuid;
    }

    public String getSkuItemGuid() {
        return itemGuid;
    }
}
