/*
 * Collects parameters for YMK_Skin_Diary analytics events through a fluent Builder, then sends
 * them. A Builder always starts with version 6 and the account's country, and optionally an
 * operation. Each setter adds one key and returns the same Builder, so calls can be chained before
 * send(). Page maps skin-care score categories to page names, and formatVendorCustomer flattens a
 * brand-counter map into one string.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.BrandCounter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareDaily;

import java.util.HashMap;
import java.util.Map;

public class YMKSkinDiary extends FlurryEvent {

    public static class Builder {
        /**
         * There is one mutable map per Builder. Calling a setter twice for the same key keeps only
         * the last value, and send() hands this same map to the event.
         */
        final private Map<String, String> params = new HashMap();

        public Builder() {
            params.put("ver", "6");
            params.put("app_country", AccountManager.getCountry());
        }

        /**
         * Delegates to the no-argument constructor first, so ver and app_country are present
         * whichever constructor is used.
         */
        public Builder(final String operation) {
            this();
            params.put("operation", operation);
        }

        public Builder productId(final String productId) {
            params.put("product_id", productId);
            return this;
        }

        public Builder cartItemCount(final int num) {
            params.put("num_item", String.valueOf(num));
            return this;
        }

        public Builder cartVisible(final boolean show) {
            params.put("shop_cart_show", show ? "yes" : "no");
            return this;
        }

        public Builder skinUpdated(final boolean past) {
            params.put("view_past", past ? "yes" : "no");
            return this;
        }

        public Builder page(final Page page) {
            params.put("page", page.name);
            return this;
        }

        public Builder brandId(final String brand) {
            params.put("brand", brand);
            return this;
        }

        public Builder acneVisible(final boolean show) {
            params.put("acne_ring_show", yesNo(show));
            return this;
        }

        public Builder fromAcne(final boolean tookAcnePhotos) {
            params.put("took_acne_photos", FlurryEvent.yesNo(tookAcnePhotos));
            return this;
        }

        /**
         * An empty formatted string, from a null or empty map, leaves vendor_customer absent
         * rather than blank.
         */
        public Builder brandCounts(final Map<String, BrandCounter> vendorCustomer) {
            final String tmp = formatVendorCustomer(vendorCustomer);
            if (!TextUtils.isEmpty(tmp)) {
                params.put("vendor_customer", tmp);
            }
            return this;
        }

        public Builder routine(final String routineId) {
            params.put("routine_id", routineId);
            return this;
        }

        public void send() {
            new YMKSkinDiary(params).send();
        }
    }

    public static enum Page {
        ALL("all", SkinCareDaily.Score.ALL),
        SPOTS("spots", SkinCareDaily.Score.SPOT),
        WRINKLES("wrinkles", SkinCareDaily.Score.WRINKLE),
        TEXTURE("texture", SkinCareDaily.Score.TEXTURE),
        DARK_CIRCLE("dark_circle", SkinCareDaily.Score.DARK_CIRCLE),
        ACNE("acne", SkinCareDaily.Score.ACNE);

        final private String name;
        final private SkinCareDaily.Score score;

        Page(final String name, final SkinCareDaily.Score score) {
            this.name = name;
            this.score = score;
        }

        /**
         * Does a linear scan over the constants; a score with no matching Page, including null,
         * falls back to ALL.
         */
        public static Page fromScore(final SkinCareDaily.Score score) {
            for (Page page : Page.values()) {
                if (page.score == score) {
                    return page;
                }
            }

            return Page.ALL;
        }
    }

    /**
     * Picks the Builder constructor so that an empty or null operation leaves the operation key
     * unset instead of storing an empty value.
     */
    public static Builder setSessionSourceId(final String operation) {
        return TextUtils.isEmpty(operation) ?
                new Builder() : new Builder(operation);
    }

    /**
     * Joins entries as brandId^key:count, separated by a comma and a space, in the map's iteration
     * order; for {"k1": counter with brand 7 and count 3} the result is "7^k1:3". A null counter
     * keeps the separators with an empty brand and count, giving "^k2:".
     */
    static String formatVendorCustomer(final Map<String, BrandCounter> vendorCustomer) {
        final StringBuilder sb = new StringBuilder();
        if (vendorCustomer == null) {
            return sb.toString();
        }

        for (String key : vendorCustomer.keySet()) {
            final BrandCounter brandCounter = vendorCustomer.get(key);
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(brandCounter != null ? brandCounter.getBrandId() : "");
            sb.append("^").append(key).append(":");
            sb.append(brandCounter != null ? brandCounter.getCount() : "");
        }

        return sb.toString();
    }

    private YMKSkinDiary(final Map<String, String> params) {
        super("YMK_Skin_Diary");
        this.setParams(params);
    }
}
