/*
 * Gson fills the private fields of the reply, and getSessionId, getProducts, getMisc and
 * getCountlyEvent turn a missing part into an empty value, so none of them returns null.
 * ResponseProduct keeps its fields final, takes skuId from the first sku in its public constructor
 * and splits its color text into codes on demand. ResponseMisc and ResponseErrorInfo apply the
 * same empty-for-missing rule to every list they hold. errorCode and errorType are handed back as
 * they arrived, so either can be null.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The AI recommendation reply, read with Gson: the recommended products, the extra look data
 * (misc), the error fields and the analytics events to send.
 */
@KeepAnnotation
public class ProductResponse extends GsonResponse {
    /**
     * Error code and type as sent; the getters return null when the reply has none.
     */
    private String errorCode;
    private String errorType;
    private String sessionId;
    private List<ResponseProduct> products;
    private ResponseMisc misc;
    private ResponseErrorInfo countlyEvent;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getSessionId() {
        // An absent session id reads as an empty string.
        return sessionId != null ? sessionId : "";
    }

    public List<ResponseProduct> getProducts() {
        return products != null ? products : Collections.<ResponseProduct>emptyList();
    }

    public ResponseMisc getMisc() {
        // When the reply has no misc, each call builds a new empty ResponseMisc, so its getters
        // still return empty lists.
        return misc != null ? misc : new ResponseMisc();
    }

    public ResponseErrorInfo getCountlyEvent() {
        // Without an events block, a new ResponseErrorInfo is returned each call, and its
        // getEvents() gives an empty list.
        return countlyEvent != null ? countlyEvent : new ResponseErrorInfo();
    }

    /**
     * One recommended product. skus holds the sku item ids of the product.
     */
    @KeepAnnotation
    public static class ResponseProduct {
        private final String guid;
        private final String type;
        private final String typeName;
        private final String name;
        private final String brand;
        private final String imageUrl;
        private final String price;
        private final String actionUrl;
        private final String description;
        private final String color;
        private final String skuGuid;
        private final String skuId;
        private final List<String> skus;
        private final String extra;

        /**
         * For Gson.
         */
        private ResponseProduct() {
            // When Gson builds a product through this constructor, fields the reply leaves out
            // keep these empty defaults; skuId is derived here from the empty list, so it stays
            // empty unless the reply carries skuId itself.
            this("", "", "", "", "", "", "", "", "", "", Collections.<String>emptyList(), "");
        }

        public ResponseProduct(String guid, String type, String name, String brand, String imageUrl,
                               String price, String actionUrl, String description, String color,
                               String skuGuid, List<String> skus, String extra) {
            this.guid = guid;
            this.type = type;
            // The public constructor takes no type name, so every product it builds has an empty
            // one.
            this.typeName = "";
            this.name = name;
            this.brand = brand;
            this.imageUrl = imageUrl;
            this.price = price;
            this.actionUrl = actionUrl;
            this.description = description;
            this.color = color;
            this.skuGuid = skuGuid;
            // skuId is the first sku, or empty for a null or empty list; for example skus ["A1",
            // "B2"] gives skuId "A1".
            this.skuId = skus != null && !skus.isEmpty() ? skus.get(0) : "";
            this.skus = skus;
            this.extra = extra;
        }

        public String getGuid() {
            return guid;
        }

        public String getType() {
            return type;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getName() {
            return name;
        }

        public String getBrand() {
            return brand;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getPrice() {
            return price;
        }

        public String getActionUrl() {
            return actionUrl;
        }

        public String getDescription() {
            return description;
        }

        public String getColor() {
            return color;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public String getSkuId() {
            return skuId;
        }

        /**
         * The product's color codes: its color text split at commas, blanks dropped. For example,
         * "80A1B2C3, FFC0306A" gives ["80A1B2C3", "FFC0306A"].
         */
        public List<String> getColorCodes() {
            final List<String> codes = new ArrayList<>();
            if (color != null) {
                // split drops trailing empty pieces and the trim check drops blank ones between
                // commas; for example "A, ,B," gives ["A", "B"].
                for (String code : color.split(",")) {
                    if (!code.trim().isEmpty()) {
                        codes.add(code.trim());
                    }
                }
            }
            return codes;
        }

        public List<String> getSkus() {
            // A null skus list reads as an immutable empty list.
            return skus != null ? skus : Collections.<String>emptyList();
        }

        public String getExtra() {
            return extra;
        }
    }

    /**
     * Pattern and sku guids the recommendation picked for lipstick, eye shadow and blush, with
     * the guids to fall back to.
     */
    @KeepAnnotation
    public static class ResponseMisc {
        private List<String> lipstickPatterns;
        private List<String> lipstickGuids;
        private List<String> lipstickFallbackGuids;
        private List<String> eyeShadowGuids;
        private List<String> eyeShadowFallbackGuids;
        private List<String> blushGuids;
        private List<String> blushFallbackGuids;

        /**
         * getMisc() calls this when the reply has no misc; every list then reads as empty.
         */
        public ResponseMisc() {
        }

        /**
         * Shared by every getter below, so each absent list comes back as an immutable empty list.
         */
        private static List<String> orEmpty(List<String> list) {
            return list != null ? list : Collections.<String>emptyList();
        }

        public List<String> getLipstickPatterns() {
            return orEmpty(lipstickPatterns);
        }

        public List<String> getLipstickGuids() {
            return orEmpty(lipstickGuids);
        }

        public List<String> getLipstickFallbackGuids() {
            return orEmpty(lipstickFallbackGuids);
        }

        public List<String> getEyeShadowGuids() {
            return orEmpty(eyeShadowGuids);
        }

        public List<String> getEyeShadowFallbackGuids() {
            return orEmpty(eyeShadowFallbackGuids);
        }

        public List<String> getBlushGuids() {
            return orEmpty(blushGuids);
        }

        public List<String> getBlushFallbackGuids() {
            return orEmpty(blushFallbackGuids);
        }
    }

    /**
     * The analytics events that came with the reply, each a map of event fields.
     */
    @KeepAnnotation
    public static class ResponseErrorInfo {
        private List<Map<String, String>> events;

        public List<Map<String, String>> getEvents() {
            // Each event is a map of field name to value; a missing list reads as empty.
            return events != null ? events : Collections.<Map<String, String>>emptyList();
        }
    }
}
