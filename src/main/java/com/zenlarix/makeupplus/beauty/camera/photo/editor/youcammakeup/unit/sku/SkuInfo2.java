/*
 * Holds a vendor's identity for a SKU: name, numeric code, path, alternate name and customer GUID.
 * It is built either from raw values, which get an empty customer GUID, or from SkuMetadata.
 * DEFAULT stands for no vendor, with a localized name, code -1 and an empty path and alternate
 * name. Equality and hashCode use only code, name and path.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class SkuInfo2
{
    final String name;

    final long code;

    final String path;

    final String alternateName;

    /**
     * Not part of equality; empty for vendors not built from a SKU.
     */
    final String customerGuid;

    public SkuInfo2(String name, long code, String path, String alternateName) {
        this(name, code, path, alternateName, "");
    }

    private SkuInfo2(String name, long code, String path, String alternateName, String customerGuid) {
        this.name = name;
        this.code = code;
        this.path = path;
        this.alternateName = alternateName;
        this.customerGuid = customerGuid;
    }

    public SkuInfo2(SkuMetadata metadata) {
        this(metadata.getVendorName(), metadata.getCode(), metadata.getPath(), metadata.getAlternateName(), metadata.getCustomerGuid());
    }

    /**
     * Built when the class loads, so Globals.getContext() must already return a context the first
     * time SkuInfo2 is touched.
     */
    public static final SkuInfo2 DEFAULT = new SkuInfo2(Globals.getContext().getString(R.string.common_perfect_style), -1, "", "");

    public String getDisplayName()
    {
        // With the flag on and alternateName null or empty, name is returned; with the flag off,
        // name is returned even when alternateName is set.
        return QuickLaunchPreferenceHelper.Flags.isAlternateNameEnabled() ? (TextUtils.isEmpty(this.alternateName) ? this.name : this.alternateName) : this.name;
    }

    /**
     * The vendor name as stored, without the alternate-name switch of getDisplayName.
     */
    public String getVendorName()
    {
        return this.name;
    }

    public long getCode()
    {
        return this.code;
    }

    public String getPath()
    {
        return this.path;
    }

    public String getAlternateName()
    {
        return this.alternateName;
    }

    public String getCustomerGuid()
    {
        return this.customerGuid;
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        SkuInfo2 skuInfo2 = (SkuInfo2) o;

        // A null name or path matches only another null; instances that differ only in
        // alternateName or customerGuid compare equal.
        return code == skuInfo2.code &&
                (name != null ? name.equals(skuInfo2.name) : skuInfo2.name == null) &&
                (path != null ? path.equals(skuInfo2.path) : skuInfo2.path == null);
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit code into 32 bits by XORing its high and low halves, then mixes in name
        // and path with multiplier 31, the same fields equals compares.
        int result = (int) (code ^ (code >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }
}
