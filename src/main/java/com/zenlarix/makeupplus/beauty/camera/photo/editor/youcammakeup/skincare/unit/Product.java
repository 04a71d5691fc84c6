/*
 * Holds one product's fixed details, built in one of three ways. fromResponse parses a
 * product-list item, turning its named score ranges into a map keyed by Type and reading its age
 * bounds. The constructor from SkinCareDaily.Product gives no score ranges and an age range of 0
 * to Integer.MAX_VALUE. The copy constructor keeps every field and the same score map, and adds
 * only the type the product was picked for. Every field is final, so the picked type is the only
 * thing that sets a copy apart.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductListResponse;

import java.util.Locale;
import java.util.Map;

/**
 * A skincare product of a brand, with the skin-score ranges it is recommended for and, once picked
 * for one of them, the type it was picked for.
 */
public final class Product {
    /** The skin scores a product can be recommended for. */
    public enum Type {
        SPOT,
        WRINKLE,
        TEXTURE,
        DARK_CIRCLE
    }

    /** The score range, both ends included, a product is recommended for. */
    public static final class RecommendScore {
        private final int min;
        private final int max;

        /**
         * Built in fromResponse from a service score's min and max; if min is greater than max, no
         * score is in range.
         */
        RecommendScore(final int min, final int max) {
            this.min = min;
            this.max = max;
        }

        public boolean isInRange(final int score) {
            // Both ends count: with min 30 and max 60, the scores 30 and 60 are in range but 61 is
            // not.
            return score >= min && score <= max;
        }
    }

    private final String productId;
    private final String name;
    private final String imageUrl;
    private final String brandId;
    private final String brandImageUrl;
    private final String articleUrl;
    private final String productUrl;
    private final String storeUrl;
    private final String routine;
    private final boolean shoppable;
    private final boolean soldOut;
    private final int minAge;
    private final int maxAge;
    /**
     * Never null in any of the constructors here, only possibly empty, so getRecommendScore can
     * look up without a null check.
     */
    private final ImmutableMap<Type, RecommendScore> recommendScores;
    /**
     * Null unless the product came through the copy constructor.
     */
    private final Type type;

    private Product(final ProductListResponse.ProductItem item, final ImmutableMap<Type, RecommendScore> scores) {
        this.productId = item.productId;
        this.name = item.productName;
        this.imageUrl = item.imageUrl;
        // The product-list item gives no brand or article fields, so these stay null for products
        // from fromResponse.
        this.brandId = null;
        this.brandImageUrl = null;
        this.articleUrl = null;
        this.productUrl = item.productUrl;
        this.storeUrl = item.storeUrl;
        this.routine = item.routine;
        this.shoppable = item.shoppable;
        this.soldOut = item.soldOut;
        this.minAge = item.minAge;
        // A maxAge of 0 or less means no upper bound: with minAge 0 and maxAge 0 from the service,
        // isForAge(70) is true.
        this.maxAge = item.maxAge > 0 ? item.maxAge : Integer.MAX_VALUE;
        this.recommendScores = scores;
        this.type = null;
    }

    /** A copy of the product, picked for the given type. */
    public Product(final Product product, final Type type) {
        this.productId = product.productId;
        this.name = product.name;
        this.imageUrl = product.imageUrl;
        this.brandId = product.brandId;
        this.brandImageUrl = product.brandImageUrl;
        this.articleUrl = product.articleUrl;
        this.productUrl = product.productUrl;
        this.storeUrl = product.storeUrl;
        this.routine = product.routine;
        this.shoppable = product.shoppable;
        this.soldOut = product.soldOut;
        this.minAge = product.minAge;
        this.maxAge = product.maxAge;
        // The copy shares the same ImmutableMap instance rather than building a new one.
        this.recommendScores = product.recommendScores;
        this.type = type;
    }

    /** A product of the acne product service; it carries no score ranges and fits every age. */
    public Product(final SkinCareDaily.Product product) {
        this.productId = product.productId;
        this.name = product.productName;
        this.imageUrl = product.imageUrl;
        this.brandId = product.brandId;
        this.brandImageUrl = product.brandImageUrl;
        this.articleUrl = product.articleUrl;
        this.productUrl = product.productUrl;
        this.storeUrl = product.storeUrl;
        this.routine = product.routine;
        this.shoppable = product.shoppable;
        this.soldOut = product.soldOut;
        this.minAge = 0;
        this.maxAge = Integer.MAX_VALUE;
        this.recommendScores = ImmutableMap.of();
        this.type = null;
    }

    /** Scores of unknown types are left out. */
    public static Product fromResponse(final ProductListResponse.ProductItem item) {
        final ImmutableMap.Builder<Type, RecommendScore> scores = ImmutableMap.builder();
        // A missing score list gives an empty map, not a null one.
        if (item.recommendScores != null) {
            for (ProductListResponse.ProductItem.Score score : item.recommendScores) {
                final Type type = toType(score.type);
                // Score names that toType cannot match are skipped, so one unknown type does not
                // drop the whole product.
                if (type != null) {
                    scores.put(type, new RecommendScore(score.min, score.max));
                }
            }
        }
        // buildKeepingLast keeps the later range when the same type appears twice, where build()
        // would throw.
        return new Product(item, scores.buildKeepingLast());
    }

    private static Type toType(final String name) {
        if (name == null) {
            return null;
        }
        try {
            // Trimmed and upper-cased with Locale.US, whatever the device locale: " wrinkle "
            // gives WRINKLE and "dark_circle" gives DARK_CIRCLE, but "dark circle" matches no
            // constant and gives null.
            return Type.valueOf(name.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Optional<RecommendScore> getRecommendScore(final Type type) {
        // Absent when no range was given for the type, which is always the case for products from
        // the acne product service.
        return Optional.fromNullable(recommendScores.get(type));
    }

    public Map<Type, RecommendScore> getRecommendScores() {
        return recommendScores;
    }

    public boolean isForAge(final int age) {
        // Inclusive at both ends: with minAge 18 and maxAge 35, both 18 and 35 pass.
        return age >= minAge && age <= maxAge;
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getBrandImageUrl() {
        return brandImageUrl;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getRoutine() {
        return routine;
    }

    public boolean isShoppable() {
        return shoppable;
    }

    public boolean isSoldOut() {
        return soldOut;
    }
}
