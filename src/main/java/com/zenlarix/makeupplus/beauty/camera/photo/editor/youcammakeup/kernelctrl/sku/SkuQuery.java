/*
 * Carries the filter a panel hands to SkuManager.getSkusWithFilter: a feature type, item sub
 * types, accepted support modes, a white list and several flags. Builder starts from defaults and
 * turns each null argument back into its default. build snapshots the current values into a
 * SkuQuery whose fields cannot be reassigned. The sub type and white lists are copied, so changing
 * the caller's collections afterwards does not change a built query, while the support mode set is
 * kept as passed.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Which stored SKUs a panel wants: one feature type, optional item sub types, the support modes
 * it accepts and a white list of SKU GUIDs. Built once and read by SkuManager.getSkusWithFilter.
 */
public final class SkuQuery {
    final String type;
    final Collection<ItemSubType> itemSubTypes;
    final Set<SupportedMode> supportModes;
    final Collection<String> whiteList;
    final boolean includeNonDeletedSkus;
    final boolean useOnlyWhiteListSkus;
    final boolean includeCollections;
    final boolean premium;

    private SkuQuery(Builder builder) {
        type = builder.type;
        // Copied into unmodifiable lists, so later changes to the list the caller passed to the
        // Builder do not reach queries already built.
        itemSubTypes = Collections.unmodifiableList(new ArrayList<>(builder.itemSubTypes));
        // Not copied: the query shares the set it was given, so a caller that later changes a
        // mutable set changes the query too; the default set is unmodifiable.
        supportModes = builder.supportModes;
        whiteList = Collections.unmodifiableList(new ArrayList<>(builder.whiteList));
        includeNonDeletedSkus = builder.includeNonDeletedSkus;
        useOnlyWhiteListSkus = builder.useOnlyWhiteListSkus;
        includeCollections = builder.includeCollections;
        premium = builder.premium;
    }

    @Override
    public String toString() {
        return "SkuQuery{type=" + type + ", subTypes=" + itemSubTypes + ", supportModes=" + supportModes
                + ", whiteList=" + whiteList + ", includeNonDeletedSkus=" + includeNonDeletedSkus
                + ", useOnlyWhiteListSkus=" + useOnlyWhiteListSkus + ", premium=" + premium + "}";
    }

    /**
     * Defaults: no sub type filter, SupportedMode.DEFAULT, an empty white list, non-deleted SKUs
     * included and the white list not enforced.
     */
    public static final class Builder {
        /**
         * Empty rather than null, so a query built without setFeatureType still has a non-null
         * type.
         */
        private String type = "";
        private Collection<ItemSubType> itemSubTypes = Collections.emptyList();
        private Set<SupportedMode> supportModes = SupportedMode.DEFAULT;
        private Collection<String> whiteList = Collections.emptyList();
        private boolean includeNonDeletedSkus = true;
        private boolean useOnlyWhiteListSkus;
        private boolean includeCollections;
        private boolean premium;

        public Builder setFeatureType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSubTypes(List<ItemSubType> subTypes) {
            // Null falls back to the empty list, meaning no sub type filter, so callers can pass a
            // possibly null list directly.
            this.itemSubTypes = subTypes != null ? subTypes : Collections.<ItemSubType>emptyList();
            return this;
        }

        public Builder setSupportedModes(Set<SupportedMode> supportModes) {
            // Null restores DEFAULT, which holds GENERAL alone.
            this.supportModes = supportModes != null ? supportModes : SupportedMode.DEFAULT;
            return this;
        }

        /**
         * The white list: these SKUs are kept even when deleted.
         */
        public Builder setSkuIds(Collection<String> skuIds) {
            // Null gives an empty white list; whether the list restricts the results is set
            // separately by setWhiteListEnabled.
            this.whiteList = skuIds != null ? skuIds : Collections.<String>emptyList();
            return this;
        }

        public Builder setShowNonDeleted(boolean includeNonDeletedSkus) {
            this.includeNonDeletedSkus = includeNonDeletedSkus;
            return this;
        }

        /**
         * When enabled, only white-listed SKUs are kept.
         */
        public Builder setWhiteListEnabled(boolean useOnlyWhiteListSkus) {
            this.useOnlyWhiteListSkus = useOnlyWhiteListSkus;
            return this;
        }

        public Builder setPremium(boolean premium) {
            this.premium = premium;
            return this;
        }

        public SkuQuery build() {
            return new SkuQuery(this);
        }
    }
}
