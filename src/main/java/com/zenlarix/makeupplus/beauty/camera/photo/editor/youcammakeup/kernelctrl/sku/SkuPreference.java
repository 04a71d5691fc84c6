package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The SKU tags the stored metadata was downloaded for; kept in the preferences so a later request
 * can tell whether its tags are already covered.
 */
public final class SkuPreference {

    private final Set<String> tags;

    public SkuPreference(Collection<String> tags) {
        this.tags = new LinkedHashSet<>(tags);
    }

    public boolean containsAll(Collection<String> skuTags) {
        return tags != null && tags.containsAll(skuTags);
    }
}
