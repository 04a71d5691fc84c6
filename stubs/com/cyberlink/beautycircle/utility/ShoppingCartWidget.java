/* Stand-in for the maker's social-network library: the cart button with its item count. The
 * cart lives on the shop server, which the stand-in does not have: the count comes only from
 * updateCart, and checkout fails. */
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.google.common.util.concurrent.FutureCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShoppingCartWidget {
    private static final String TAG = "ShoppingCartWidget";

    public enum SourceType {
        UNDEFINE,
        SHOPCART_CAM
    }

    public enum AffiliateType {
        ONE_ON_ONE_DURING_CALL,
        ONE_ON_ONE_RECENT_CALL
    }

    private final Activity activity;
    private final View button;
    private final TextView countView;
    private final FutureCallback<String> checkoutCallback;
    private final ShoppingCartHelper helper = new ShoppingCartHelper();
    private final List<String> productIds = new ArrayList<>();
    private long baId = -1;

    ShoppingCartWidget(Builder b) {
        activity = b.activity;
        button = b.button;
        countView = b.countView;
        checkoutCallback = b.checkoutCallback;
        if (button != null) {
            final View.OnClickListener extra = b.clickListener;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (extra != null) {
                        extra.onClick(v);
                    }
                    checkout();
                }
            });
        }
        showCount();
    }

    /** The summary of the cart. */
    public static final class Cart {
        private final Summary summary;

        Cart(int count) {
            summary = new Summary(count);
        }

        public Summary getSummary() {
            return summary;
        }
    }

    public static final class Summary {
        private final int itemCount;

        Summary(int itemCount) {
            this.itemCount = itemCount;
        }

        public int getItemCount() {
            return itemCount;
        }
    }

    public static final class Builder {
        private final Activity activity;
        private final View button;
        private TextView countView;
        private View.OnClickListener clickListener;
        private FutureCallback<String> checkoutCallback;
        private SourceType sourceType = SourceType.UNDEFINE;
        private AffiliateType affiliateType;
        private Object campaign;

        public Builder(Activity activity, View button) {
            this.activity = activity;
            this.button = button;
        }

        public Builder setCountView(TextView view) {
            countView = view;
            return this;
        }

        public Builder countView(TextView view) {
            return setCountView(view);
        }

        public Builder setIndicator(TextView view) {
            return setCountView(view);
        }

        public Builder setIndicatorText(TextView view) {
            return setCountView(view);
        }

        public Builder a(TextView view) {
            return setCountView(view);
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            clickListener = listener;
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder setCheckoutCallback(FutureCallback callback) {
            checkoutCallback = (FutureCallback<String>) callback;
            return this;
        }

        public Builder checkoutCallback(FutureCallback<String> callback) {
            return setCheckoutCallback(callback);
        }

        public Builder a(FutureCallback<String> callback) {
            return setCheckoutCallback(callback);
        }

        public Builder setSourceType(SourceType type) {
            sourceType = type;
            return this;
        }

        public Builder sourceType(SourceType type) {
            return setSourceType(type);
        }

        public Builder a(SourceType type) {
            return setSourceType(type);
        }

        public Builder setAffiliateType(AffiliateType type) {
            affiliateType = type;
            return this;
        }

        public Builder a(AffiliateType type) {
            return setAffiliateType(type);
        }

        /** The campaign the cart is tagged with. */
        public Builder a(Object campaign) {
            this.campaign = campaign;
            return this;
        }

        public ShoppingCartWidget build() {
            return new ShoppingCartWidget(this);
        }

        public ShoppingCartWidget a() {
            return build();
        }
    }

    /** Opens the checkout page url in the library's web page. */
    public static void openCheckout(Activity activity, String url, int titleType, long postId, String title) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, WebViewerActivity.class).putExtra("RedirectUrl", url).putExtra("Title", title);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Log.i(TAG, "no page for checkout");
        }
    }

    public static void openCheckoutPage(Activity activity, String url, int titleType, long postId, String title) {
        openCheckout(activity, url, titleType, postId, title);
    }

    private void checkout() {
        if (checkoutCallback != null) {
            checkoutCallback.onFailure(new IOException("checkout: shop service not available"));
        }
    }

    private void showCount() {
        ShoppingCartHelper.CartInfo info = helper.getCartInfo();
        int count = info != null ? info.getTotalQuantity() : 0;
        if (countView != null) {
            countView.setText(String.valueOf(count));
            countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public ShoppingCartHelper getHelper() {
        return helper;
    }

    public ShoppingCartHelper a() {
        return helper;
    }

    /** The advisor the cart belongs to. */
    public void a(long baId) {
        this.baId = baId;
    }

    public void setBaInfoId(long baId) {
        a(baId);
    }

    public Cart getCart() {
        ShoppingCartHelper.CartInfo info = helper.getCartInfo();
        return new Cart(info != null ? info.getTotalQuantity() : 0);
    }

    /** The cart id, or null while there is no cart. */
    public Long getCartId() {
        String id = helper.getCartId();
        if (id == null) {
            return null;
        }
        try {
            return Long.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void updateCart(String cartId, int totalQuantity) {
        helper.update(cartId, totalQuantity);
        showCount();
    }

    public List<String> getItems() {
        return new ArrayList<>(productIds);
    }

    public void setProductId(String productId) {
        productIds.clear();
        if (productId != null) {
            productIds.add(productId);
        }
    }

    /** Adding to the cart needs the shop server; the product is only remembered. */
    public void addProduct(String productId) {
        if (productId != null && !productIds.contains(productId)) {
            productIds.add(productId);
        }
    }

    public void addToCart(String productId) {
        addProduct(productId);
    }

    public void notifyAdded(String productId) {
        showCount();
    }

    public void refresh() {
        showCount();
    }

    public void release() {
        if (button != null) {
            button.setOnClickListener(null);
        }
    }
}
