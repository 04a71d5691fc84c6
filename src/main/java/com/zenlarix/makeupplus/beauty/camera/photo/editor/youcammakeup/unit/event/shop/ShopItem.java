/*
 * Holds one shop look as immutable strings and a flag, readable only through getters. Instances
 * come either from Gson through the no-argument constructor or from the nested Builder, which is
 * keyed by a guid. Each look has two sets of image and link: the plain ones, and the notInplace
 * ones that a caller may switch to.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop;

import com.pf.common.annotation.KeepAnnotation;

@KeepAnnotation
public class ShopItem {
    private final String guid;
    private final String actionImageURL;
    private final String thumbnailURL;
    private final String actionLink;
    private final String promotionPlace;
    private final boolean inplace;
    private final String notInplaceActionImageURL;
    private final String notInplaceActionLink;

    /**
     * Gson, which reads these items from a JSON array elsewhere in this package, can build through
     * a no-argument constructor, so fields missing from the JSON keep these empty strings and
     * false instead of null.
     */
    private ShopItem() {
        this.guid = "";
        this.actionImageURL = "";
        this.thumbnailURL = "";
        this.actionLink = "";
        this.promotionPlace = "";
        this.inplace = false;
        this.notInplaceActionImageURL = "";
        this.notInplaceActionLink = "";
    }

    /**
     * Copies every field as the builder holds it; any setter never called leaves its field null,
     * not empty, and inplace false.
     */
    private ShopItem(Builder builder) {
        this.guid = builder.guid;
        this.actionImageURL = builder.actionImageURL;
        this.thumbnailURL = builder.thumbnailURL;
        this.actionLink = builder.actionLink;
        this.promotionPlace = builder.promotionPlace;
        this.inplace = builder.inplace;
        this.notInplaceActionImageURL = builder.notInplaceActionImageURL;
        this.notInplaceActionLink = builder.notInplaceActionLink;
    }

    public String getGuid() {
        return guid;
    }

    public String getActionImageURL() {
        return actionImageURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public String getActionLink() {
        return actionLink;
    }

    public String getPromotionPlace() {
        return promotionPlace;
    }

    public boolean isInplace() {
        return inplace;
    }

    public String getNotInplaceActionImageURL() {
        return notInplaceActionImageURL;
    }

    public String getNotInplaceActionLink() {
        return notInplaceActionLink;
    }
    /**
     * Maps each constant to a fixed type name; promotionPlace on an item is a free string, and
     * nothing shown ties it to this enum.
     */
    public enum PromotionPlace {
        PROMOTE_NATURAL("Makeup Cam/Nature"),
        PROMOTE_COSTUME("Costume");

        private final String typeName;

        PromotionPlace(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    // Builder Class
    public static final class Builder {
        /**
         * Final and set only by the constructor, so every built item carries the guid it was
         * started with, which may be null.
         */
        private final String guid;
        private String actionImageURL;
        private String thumbnailURL;
        private String actionLink;
        private String promotionPlace;
        private boolean inplace;
        private String notInplaceActionImageURL;
        private String notInplaceActionLink;

        public Builder(String guid) {
            this.guid = guid;
        }

        public Builder actionImageURL(String actionImageURL) {
            this.actionImageURL = actionImageURL;
            return this;
        }

        public Builder thumbnailURL(String thumbnailURL) {
            this.thumbnailURL = thumbnailURL;
            return this;
        }

        public Builder actionLink(String actionLink) {
            this.actionLink = actionLink;
            return this;
        }

        public Builder promotionPlace(String promotionPlace) {
            this.promotionPlace = promotionPlace;
            return this;
        }

        public Builder inplace(boolean inplace) {
            this.inplace = inplace;
            return this;
        }

        public Builder notInplaceActionImageURL(String notInplaceActionImageURL) {
            this.notInplaceActionImageURL = notInplaceActionImageURL;
            return this;
        }

        public Builder notInplaceActionLink(String notInplaceActionLink) {
            this.notInplaceActionLink = notInplaceActionLink;
            return this;
        }

        /**
         * May be called more than once; each call makes a new item from the values set so far.
         */
        public ShopItem build() {
            return new ShopItem(this);
        }
    }
}
