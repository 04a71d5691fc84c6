/*
 * An immutable brand value holding an ID, name, description, featured flag and icon URL. It comes
 * either from one of two fixed sentinels or from a server brand-info response paired with its
 * brand-list entry. Null text fields become empty strings. Identity rests on the ID alone, so
 * instances work as map keys or set members keyed by brand.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit;

import com.google.common.base.Strings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandInfoResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.pf.common.checks.ObjectUtils;

public final class SkinCareBrand {

    /**
     * A sentinel brand with a fixed ID, an empty description, no icon and not featured. Padding
     * rows use it in place of a real brand.
     */
    public static final SkinCareBrand nullBrand = new SkinCareBrand(
            "SKIN_CARE_NULL_BRAND_ID",
            "SKIN_CARE_NULL_BRAND",
            "",
            false);

    /**
     * Its display name is read from a string resource through Globals when this class is first
     * initialised.
     */
    public static final SkinCareBrand allBrands = new SkinCareBrand(
            "SKIN_CARE_ALL_BRAND_ID",
            Globals.getInstance().getString(R.string.all_brands),
            "",
            false);

    private final String id;
    private final String name;
    private final String description;
    private final boolean featured;
    private final String iconUrl;

    /**
     * Pairs the brand details with the list entry that supplies the featured flag.
     */
    static SkinCareBrand fromResponse (final BrandInfoResponse.BrandInfo response,
                                       final BrandListResponse.Brand subscription) {
        return new SkinCareBrand(response, subscription);
    }

    private SkinCareBrand (String id, String name, String description, boolean featured) {
        this.id = ObjectUtils.checkNotNull(id);
        this.name = Strings.nullToEmpty(name);
        this.description = Strings.nullToEmpty(description);
        this.featured = featured;
        this.iconUrl = "";
    }

    private SkinCareBrand (final BrandInfoResponse.BrandInfo response,
                           final BrandListResponse.Brand subscription) {
        final BrandInfoResponse.BrandPayload payload = ObjectUtils.checkNotNull(response.getPayload());
        this.id = ObjectUtils.checkNotNull(payload.getId());
        // The payload ID must match the outer response ID. A mismatch throws
        // IllegalArgumentException naming both IDs.
        if (!this.id.equals(response.getId())) {
            throw new IllegalArgumentException("Server respond wrong ID. id=" + response.getId() + ", payloadId=" + this.id);
        }

        this.name = Strings.nullToEmpty(payload.getName());
        this.description = Strings.nullToEmpty(payload.getDescription());
        this.featured = subscription.isFeatured();
        // A missing image object or a null URL both give an empty icon URL.
        this.iconUrl = response.getImage() != null ? Strings.nullToEmpty(response.getImage().getUrl()) : "";
    }

    public String getId () {
        return this.id;
    }

    public String getName () {
        return this.name;
    }

    public String getDescription () {
        return this.description;
    }

    /** The brand's image; empty when the brand has none. */
    public String getIconUrl () {
        return iconUrl;
    }

    public boolean isFeatured () {
        return this.featured;
    }

    @Override
    public int hashCode () {
        return this.id.hashCode();
    }

    @Override
    public boolean equals (final Object object) {
        // Only IDs are compared, so two brands with the same ID but different names are equal,
        // which matches hashCode.
        return object instanceof SkinCareBrand && this.id.equals(((SkinCareBrand)object).id);
    }
}
