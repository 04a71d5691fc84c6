/*
 * Turns a collection of product-by-SKU responses into a product list with one view type. Each
 * response becomes a Product2 holding brand name, image URL and product URL, and each row binds
 * the brand text, the image URI and a click handler. A click opens the product page with
 * hideTryItBtn=true appended and the URL's sourceType value passed along, but only when the URL is
 * non-empty and the activity passes the permission check.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

final class LookShopProductAdapter extends ListRecyclerViewAdapter<LookShopProductAdapter.Product2, LookShopProductAdapter.ProductViewHolder> {

    LookShopProductAdapter(Activity activity, Collection<QueryProductBySkuResponse> looks) {
        super(activity, Arrays.asList(ViewType.values()));
        // Products are built once at construction; a null or empty collection yields an empty
        // list.
        replaceItems(buildProducts(looks));
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses PRODUCT, the only view type.
        return ViewType.PRODUCT.ordinal();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final Product2 product = getItemAt(position);
        holder.bind(product, (View v) -> onProductClick(product, v));
    }

    private void onProductClick(Product2 product, View view) {
        if (TextUtils.isEmpty(product.productUrl)) {
            return;
        }

        if (!PermissionChecker.check(getActivity()).pass()) {
            return;
        }

        // Null when the URL has no sourceType parameter.
        final String source = Uri.parse(product.productUrl).getQueryParameter("sourceType");

        Intents.openProductPage(getActivity(), ActionUrlHelper.appendQuery(product.productUrl, "hideTryItBtn=true"), source);
    }

    private static List<Product2> buildProducts(Collection<QueryProductBySkuResponse> looks) {
        final List<Product2> products = new ArrayList<>();
        if (!CollectionUtils.isEmpty(looks)) {
            for (QueryProductBySkuResponse look : looks) {
                products.add(new Product2(look.brandName, look.imageUrl, look.ycsUrl));
            }
        }
        return products;
    }

    static class ProductViewHolder extends ViewHolderFactories.BaseViewHolder {

        private final ImageView imageView;
        private final TextView brandNameView;

        private ProductViewHolder(@NonNull View root) {
            super(root);
            imageView = root.findViewById(R.id.shop_product_item_image);
            brandNameView = root.findViewById(R.id.shop_product_item_brand_name);
        }

        void bind(Product2 product, View.OnClickListener productClickListener) {
            brandNameView.setText(product.brandName);
            // The image URL goes straight to ImageView.setImageURI, with no placeholder.
            imageView.setImageURI(Uri.parse(product.imageUrl));
            itemView.setOnClickListener(productClickListener);
        }

    }

    /**
     * Immutable row model whose fields are read directly by the holder and the click handler.
     */
    static class Product2 implements ListRecyclerViewAdapter.Item {

        private final String brandName;
        private final String imageUrl;
        private final String productUrl;

        private Product2(String brandName, String imageUrl, String productUrl) {
            this.brandName = brandName;
            this.imageUrl = imageUrl;
            this.productUrl = productUrl;
        }

    }

    /**
     * The only view type; its ordinal is what getItemViewType returns for every position.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<ProductViewHolder> {
        PRODUCT {
            @Override
            public ProductViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                return createProductHolder(inflater, parent);
            }

            public ProductViewHolder createProductHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                return new ProductViewHolder(inflater.inflate(R.layout.shop_look_cam_product_item, parent, false));
            }

        }

    }

}
