package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset;

/**
 * A stored SKU set: a group of SKU items (e.g. hair dye colors) offered together, with the name,
 * thumbnail and shop link it is shown with.
 */
public class SkuSet {
    public static final SkuSet EMPTY = new SkuSet(-1, "", "", new Info("", "", ""), "", "", 0, 0);

    private final long id;
    private final String guid;
    private final String type;
    private final Info info;
    private final String vendor;
    private final String customerId;
    private final int makeupVersion;
    private final long lastModified;

    public SkuSet(final long id, final String guid, final String type, final Info info, final String vendor, final String customerId,
                  final int makeupVersion, final long lastModified) {
        this.id = id;
        this.guid = guid;
        this.type = type;
        this.info = info;
        this.vendor = vendor;
        this.customerId = customerId;
        this.makeupVersion = makeupVersion;
        this.lastModified = lastModified;
    }

    /** The row id of the set in the SkuSet table. */
    public long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return info.NAME;
    }

    public Info getInfo() {
        return info;
    }

    public String getVendor() {
        return vendor;
    }

    public String getCustomerId() {
        return customerId;
    }

    public int getMakeupVersion() {
        return makeupVersion;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String toString() {
        return "SkuSet{id=" + id + ", guid=" + guid + ", type=" + type + ", name=" + info.NAME + "}";
    }

    /** What the set is shown with. */
    public static final class Info {
        public final String NAME;
        public final String THUMBNAIL;
        public final String SHOPPING_URL;

        public Info(final String name, final String thumbnail, final String shoppingUrl) {
            NAME = name;
            THUMBNAIL = thumbnail;
            SHOPPING_URL = shoppingUrl;
        }
    }
}
