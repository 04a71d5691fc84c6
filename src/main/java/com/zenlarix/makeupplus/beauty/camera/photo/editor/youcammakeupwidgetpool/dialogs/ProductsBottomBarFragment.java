/*
 * Lists shoppable products in a sectioned, sticky-header RecyclerView and reports which products
 * the user has scrolled into view. onActivityCreated reads either look JSON or a SKU list from the
 * arguments, checking look JSON first. It then builds an optional "shop the look" section and a
 * product section, each a HeaderItem with ProductItem rows. Rows keep their product as a view tag,
 * so shared click listeners can open its store link, or add it to the ShoppingCartWidget and
 * notify the consultation session. Scroll-state changes and onPause call reportVisibleProducts,
 * which uses VisiblePositionTracker to send the product id at each newly reached position to the
 * session.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.base.Objects;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.EventHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc.VideoConsultBaseUi;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;
import com.pf.ymk.model.BeautyMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;
import ycl.livecore.widget.decoration.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

public class ProductsBottomBarFragment extends Fragment {
    private static final String TAG = "ProductsBottomBarFragment";

    /**
     * This is the only adapter for both sections. It starts empty, and onActivityCreated fills it
     * through addSection and addItemToSection before attaching it.
     */
    private final FlexibleAdapter<AbstractFlexibleItem> headerItemAdapter = new FlexibleAdapter<>(new ArrayList<>());

    /**
     * This is set only by bindLook, so it is non-null only when the arguments carried parseable
     * KEY_LOOK_INFO. It gates the look section and add-to-cart tracking.
     */
    private QueryProductByLookResponse lookInfo;
    private List<QueryProductBySkuResponse> skuProductList;
    private boolean isBeautyAdvisor;
    /**
     * setLookNameAndProducts turns null or empty into "", so the header text built from this never
     * contains "null".
     */
    private String lookName = "";
    private boolean showLookSection;
    private VideoConsultBaseUi consultationSession;
    private ShoppingCartWidget shoppingCartWidget;

    private VisiblePositionTracker positionTracker;
    /**
     * This is the highest adapter position whose product id has been sent to the session. -1 means
     * none yet, so the first report starts at position 0.
     */
    private int lastShownPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.unit_products_bottom_bar, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a session, nothing is told that the list is shown.
        if (consultationSession != null) {
            consultationSession.onProductListShown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends the products that became visible since the last report before the fragment leaves
        // the foreground.
        reportVisibleProducts();
    }

    public void setShoppingCartWidget(ShoppingCartWidget widget) {
        shoppingCartWidget = widget;
    }

    /**
     * The session must be non-null because it is dereferenced here. Its cart widget replaces any
     * widget set earlier. Rows copy the widget when onActivityCreated builds them, so this must
     * run before that to reach them.
     */
    public void setConsultationSession(VideoConsultBaseUi session) {
        consultationSession = session;
        setShoppingCartWidget(consultationSession.getShoppingCartWidget());
    }

    /**
     * For a non-advisor, the right operand makes this true whatever the session state. Each row
     * reads it only once, at construction, so a later change in remote video does not show or hide
     * existing add-to-cart buttons.
     */
    private boolean isAddToCartEnabled() {
        //if it is BA, add to cart is enabled only while remote video is on
        return (consultationSession != null && consultationSession.isRemoteVideoOn()) || !isBeautyAdvisor;
    }

    private void bindLook(final QueryProductByLookResponse lookInfo) {
        this.lookInfo = lookInfo;
        // The look's own productName and productRefs become the header name and the product rows.
        setLookNameAndProducts(lookInfo.productName, lookInfo.productRefs);
    }

    private void setLookNameAndProducts(String lookName, List<QueryProductBySkuResponse> skuProductList) {
        this.lookName = TextUtils.isEmpty(lookName) ? "" : lookName;
        this.skuProductList = skuProductList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These early returns come before the adapter and tracker are set up. positionTracker then
        // stays null, and reportVisibleProducts does nothing.
        if (getView() == null) {
            return;
        }
        final RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        if (recyclerView == null) {
            return;
        }

        if (getArguments() != null) {
            //only handle one show info: look info or sku info list
            if (getArguments().containsKey("KEY_LOOK_INFO")) {
                // A null parse result leaves both lookInfo and skuProductList unset, which the
                // check below logs.
                QueryProductByLookResponse lookInfo = Model.parse(QueryProductByLookResponse.class, getArguments().getString("KEY_LOOK_INFO"));
                if (lookInfo != null) {
                    bindLook(lookInfo);
                }
            } else if (getArguments().containsKey("KEY_SKU_PRODUCT_INFO_LIST")) {
                String listJson = getArguments().getString("KEY_SKU_PRODUCT_INFO_LIST");
                // KEY_LOOK_NAME may be missing; a null name becomes "" in setLookNameAndProducts.
                setLookNameAndProducts(getArguments().getString("KEY_LOOK_NAME"), Model.parseList(QueryProductBySkuResponse.class, listJson));
            } else {
                Log.e(TAG, "", new IllegalArgumentException("need put KEY_LOOK_PRODUCT_INFO or KEY_SKU_PRODUCT_INFO_LIST to bundle as parameter"));
                // With neither key, no layout manager, adapter or tracker is set, so the list
                // stays empty and visibility reporting is a no-op.
                return;
            }

            // lookInfo here is the field, because the local in the first branch is scoped to that
            // block. A failed parse is only logged, and setup continues with empty sections.
            if (lookInfo == null && skuProductList == null) {
                Log.e(TAG, "", new IllegalArgumentException("wrong parameter format"));
            }

            // Missing keys read as false. A bundle without KEY_IS_BA therefore treats the user as
            // a non-advisor, which enables add to cart.
            isBeautyAdvisor = getArguments().getBoolean("KEY_IS_BA");
            showLookSection = getArguments().getBoolean("KEY_SHOW_LOOK_SECTION", false);
        }

        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(ObjectUtils.requireNonNull(getActivity())));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), R.drawable.divider_shopping_list_item));
        headerItemAdapter.setStickyHeaders(true).setDisplayHeadersAtStartUp(true);

        // The look name follows a colon and a space; with an empty name the text simply ends in ":
        // ".
        final String headerText = getString(R.string.products_in_this_look) + ": " + lookName;
        SpannableStringBuilder headerTextSpan = new SpannableStringBuilder(headerText);
        headerTextSpan.setSpan(
                new StyleSpan(Typeface.BOLD),
                headerText.length() - lookName.length(), //start
                headerText.length(), //end
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        //show look info
        if (showLookSection && lookInfo != null) {
            // The look itself becomes a single row under its own header. It needs both the
            // caller's KEY_SHOW_LOOK_SECTION flag and parsed look JSON. Passing lookInfo as the
            // row's product implies QueryProductByLookResponse is a QueryProductBySkuResponse.
            final HeaderItem header = new HeaderItem(
                    getString(R.string.shop_the_look),
                    R.color.recycler_view_decorator);
            headerItemAdapter.addSection(header);
            // isShopLook true makes bindViewHolder hide both prices and label the button "shop".
            ProductItem item = new ProductItem(lookInfo,
                    true,
                    isAddToCartEnabled(),
                    shoppingCartWidget);
            item.setHeader(header);
            headerItemAdapter.addItemToSection(item, header, 0);
        }

        //show product info
        if (!CollectionUtils.isEmpty(skuProductList)) {
            // This section's header carries the look-name text. Its rows keep the list order:
            // index i puts product i at position i within the section.
            final HeaderItem header = new HeaderItem(headerTextSpan.toString(), R.color.white);
            headerItemAdapter.addSection(header);
            for (int i = 0; i < skuProductList.size(); i++) {
                // Every row gets the same add-to-cart flag and widget, both read now.
                ProductItem item = new ProductItem(skuProductList.get(i),
                        false,
                        isAddToCartEnabled(),
                        shoppingCartWidget);
                item.setHeader(header);
                headerItemAdapter.addItemToSection(item, header, i);
            }
        }

        recyclerView.setAdapter(headerItemAdapter);
        // Every scroll-state change, including settling to idle, triggers a report.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                reportVisibleProducts();
            }
        });
        // Created after setAdapter because updateVisiblePosition returns early while the
        // RecyclerView has no adapter. Its being non-null is also what enables
        // reportVisibleProducts.
        positionTracker = new VisiblePositionTracker(recyclerView);
    }

    /**
     * Walks the positions from just after the last reported one up to the tracker's furthest
     * visible position. Any exception at a position is swallowed and leaves lastShownPosition
     * alone, whether from casting a non-ProductItem such as a header or from the session call.
     * Example: products at 1–3, position 0 not a product, 0–2 visible. Products 1 and 2 are sent
     * and lastShownPosition becomes 2. After scrolling to 3, only 3 is sent.
     */
    public void reportVisibleProducts() {
        if (positionTracker == null) {
            return;
        }

        positionTracker.updateVisiblePosition();

        for (int i = lastShownPosition + 1, maxPosition = positionTracker.getLastVisiblePosition(); i <= maxPosition; i++) {
            try {
                ProductItem productItem = (ProductItem) headerItemAdapter.getItem(i);
                final String productId = productItem != null ? productItem.getProduct().productId : null;
                // Rows without a product id are neither sent nor counted, so the next report
                // retries them.
                if (!TextUtils.isEmpty(productId)) {
                    Log.d(TAG, "Send ProductShowEvent, Position = " + i + " ProductId = " + productId);
                    consultationSession.onProductShown(productId);
                    lastShownPosition = i;
                }
            } catch (Throwable ignore) {} //skip unknown product position
        }
    }

    /**
     * Holds the furthest adapter position reached by an unbroken run of shown items, scanning
     * forward from the last result. It never moves back. Example: items 0–4 shown and 5 not gives
     * 4, and the next call starts its scan at 5. An item that is not shown stops the scan, so
     * later items count only once it shows.
     */
    private static class VisiblePositionTracker {
        private final RecyclerView recyclerView;
        private int lastVisiblePosition = -1;

        VisiblePositionTracker(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        final void updateVisiblePosition() {
            if (recyclerView.getAdapter() == null) {
                return;
            }

            final int itemCount = recyclerView.getAdapter().getItemCount();

            for (int i = lastVisiblePosition + 1; i < itemCount; i++) {
                if (RecyclerViewUtils.isItemShown(recyclerView, i)) {
                    lastVisiblePosition = i;
                } else {
                    break;
                }
            }
        }

        int getLastVisiblePosition() {
            return lastVisiblePosition;
        }
    }

    /**
     * equals is by identity, so two headers with the same title and colour are still distinct
     * sections. The field-based hashCode stays consistent with that, because an object equals only
     * itself.
     */
    static class HeaderItem extends AbstractFlexibleItem<HeaderItem.HeaderViewHolder> implements IHeader<HeaderItem.HeaderViewHolder> {
        private final String title;
        private final int backgroundRes;

        HeaderItem(String title, int backgroundRes) {
            this.title = title;
            this.backgroundRes = backgroundRes;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.consultation_product_list_header;
        }

        @Override
        public HeaderViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new HeaderViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, HeaderViewHolder holder, int position, List<Object> payloads) {
            // Both title and background are set on every bind because holders are recycled between
            // the two header kinds.
            holder.headerText.setText(title);
            holder.headerBackground.setBackgroundResource(backgroundRes);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(title, backgroundRes);
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }

        static class HeaderViewHolder extends FlexibleViewHolder {
            private final TextView headerText;
            private final ConstraintLayout headerBackground;

            HeaderViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
                super(view, adapter, true);
                headerText = view.findViewById(R.id.header);
                headerBackground = view.findViewById(R.id.background);
            }
        }
    }

    /**
     * This is an inner class so its click listeners can reach the fragment's activity, arguments,
     * lookInfo and consultationSession. As with HeaderItem, equality is by identity. The display
     * flags and widget are fixed at construction.
     */
    class ProductItem extends AbstractFlexibleItem<ProductItem.ProductViewHolder> implements ISectionable<ProductItem.ProductViewHolder, HeaderItem> {
        private final QueryProductBySkuResponse product;
        private HeaderItem headerItem;
        private final boolean isShopLook;
        private final boolean isAddToCartVisible;
        private final ShoppingCartWidget cartWidget;

        ProductItem(QueryProductBySkuResponse product,
                    boolean isShopLook,
                    boolean isAddToCartVisible,
                    ShoppingCartWidget cartWidget) {
            this.product = product;
            this.isShopLook = isShopLook;
            this.isAddToCartVisible = isAddToCartVisible;
            this.cartWidget = cartWidget;
        }

        QueryProductBySkuResponse getProduct() {
            return product;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.products_list_item;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(product, isShopLook, isAddToCartVisible, cartWidget);
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }

        @Override
        public ProductViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new ProductViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ProductViewHolder holder, int position, List<Object> payloads) {
            // A null product binds nothing to the holder.
            if (product == null) {
                return;
            }

            holder.thumbnailView.setImageURI(Uri.parse(product.imageUrl));
            holder.brandText.setText(product.brandName);
            holder.nameText.setText(product.productName);

            // Each branch sets both price views' visibility and the label text explicitly, because
            // a holder may be reused between shop-the-look and product rows.
            if (isShopLook) {
                holder.strikethroughPriceText.setVisibility(View.GONE);
                holder.priceText.setVisibility(View.GONE);
                holder.addToCartText.setText(R.string.shop);
            } else {
                // The original price shows struck through only when the product reports a
                // discount.
                if (product.hasDiscount()) {
                    holder.strikethroughPriceText.setVisibility(View.VISIBLE);
                    holder.strikethroughPriceText.setText(product.formattedOriginalPrice);
                } else {
                    holder.strikethroughPriceText.setVisibility(View.GONE);
                }
                holder.priceText.setVisibility(View.VISIBLE);
                holder.priceText.setText(product.formattedSellingPrice);
                holder.addToCartText.setText(R.string.livecore_shopping_list_add_to_cart);
            }

            // INVISIBLE rather than GONE keeps the button's space in the row layout.
            holder.addToCartContainer.setVisibility(isAddToCartVisible ? View.VISIBLE : View.INVISIBLE);
            holder.addToCartContainer.setOnClickListener(addToCartListener);
            // The listener is shared by every bind of this item; it reads the product back from
            // this tag on click.
            holder.addToCartContainer.setTag(product);

            // Runs after the label text is set, so a sold-out product's label replaces "add to
            // cart" or "shop".
            holder.applyStockState(product);

            holder.itemView.setTag(product);
            holder.itemView.setOnClickListener(itemClickListener);
        }

        /**
         * Opens only when ycsUrl is non-empty and the permission check passes. The URL's
         * sourceType query parameter is forwarded, and the link opened has hideTryItBtn=true
         * appended.
         */
        private void openYcsUrl(View v) {
            final QueryProductBySkuResponse product = (QueryProductBySkuResponse) v.getTag();
            if (!TextUtils.isEmpty(product.ycsUrl) && PermissionChecker.check(getActivity()).pass()) {
                final String sourceType = Uri.parse(product.ycsUrl).getQueryParameter("sourceType");
                if (product.ycsUrl != null) {
                    Intents.startYcsActivity(getActivity(),
                            ActionUrlHelper.appendQuery(product.ycsUrl, "hideTryItBtn=true"),
                            sourceType);
                }
            }
        }

        private final View.OnClickListener addToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a widget nothing is tracked, added or reported to the session; only an
                // error is logged.
                if (cartWidget != null) {
                    final QueryProductBySkuResponse product = (QueryProductBySkuResponse) view.getTag();
                    //SkuItems that are soldOut/not buyable or unable to add to shoppingCart should not be added
                    if (product.isSoldOut || !product.isBuyable || !product.isAbleToAddToCart) {
                        return;
                    }
                    // Tracking runs before the cart calls, so the event is sent even when
                    // productId is empty and the cart is left untouched.
                    trackAddToCart(product);
                    //don't touch the cart widget if productId is unavailable
                    if (!StringUtils.isEmpty(product.productId)) {
                        cartWidget.addToCart(product.productId);
                        cartWidget.notifyAdded(product.productId);
                    }
                    // The session is told of the add even when productId is empty.
                    if (consultationSession != null) {
                        consultationSession.onAddToCart(product.productId);
                    }
                } else {
                    Log.e(TAG, "onAddToCartButtonClickListener shoppingCartWidget is null");
                }
            }

            // Sends an ADD_TO_CART live-cam event only when three things hold: the arguments flag
            // a shop-look cam, they carry a Mode under KEY_SHOP_LOOK_CAM_EVENT_MODE, and the
            // fragment was built from look JSON. The look's guid is set as the event look name
            // before sending.
            private void trackAddToCart(QueryProductBySkuResponse product) {
                final Bundle args = getArguments();
                if (args != null) {
                    final boolean isShopLookCam = args.getBoolean("KEY_IS_SHOP_LOOK_CAM");
                    final YMKLiveCamEvent.Mode eventMode = (YMKLiveCamEvent.Mode) args.getSerializable("KEY_SHOP_LOOK_CAM_EVENT_MODE");
                    if (isShopLookCam && eventMode != null && lookInfo != null) {
                        EventHelper.setLookName(lookInfo.lookGuid);
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART,
                                eventMode,
                                LiveCategoryCtrl.TabCategory.NONE)
                                .setProduct(BeautyMode.valueOfDeepLinkType(product.skuType).getEventFeature(),
                                        product.skuGuid,
                                        product.skuItemGuid).send();
                    }
                }
            }
        };

        /**
         * Row taps open the product's store link via openYcsUrl.
         */
        private final View.OnClickListener itemClickListener = this::openYcsUrl;

        @Override
        public HeaderItem getHeader() {
            // The ISectionable accessors delegate to headerItem; onActivityCreated sets it before
            // adding the item to its section.
            return getHeaderItem();
        }

        @Override
        public void setHeader(HeaderItem header) {
            setHeaderItem(header);
        }

        public HeaderItem getHeaderItem() {
            return headerItem;
        }

        public void setHeaderItem(HeaderItem headerItem) {
            this.headerItem = headerItem;
        }

        class ProductViewHolder extends FlexibleViewHolder {
            private final ImageView thumbnailView;
            private final TextView brandText;
            private final TextView nameText;
            private final TextView strikethroughPriceText;
            private final TextView priceText;
            private final View addToCartContainer;
            private final TextView addToCartText;

            ProductViewHolder(View itemView, FlexibleAdapter<IFlexible> adapter) {
                // Subviews are looked up once per holder and reused on every bind.
                super(itemView, adapter);
                thumbnailView = itemView.findViewById(R.id.shopping_thumb);
                brandText = itemView.findViewById(R.id.shopping_title);
                nameText = itemView.findViewById(R.id.shopping_description);
                strikethroughPriceText = itemView.findViewById(R.id.shopping_price_strikethrough);
                priceText = itemView.findViewById(R.id.shopping_price);
                addToCartContainer = itemView.findViewById(R.id.shopping_cart_container);
                addToCartText = itemView.findViewById(R.id.shopping_cart_text);
            }

            /**
             * A sold-out product disables the label; any other enables it again, as a recycled
             * holder may come from a sold-out row.
             */
            void applyStockState(QueryProductBySkuResponse product) {
                addToCartText.setEnabled(true);
                if (product.isSoldOut) {
                    showSoldOut();
                }
            }

            private void showSoldOut() {
                addToCartText.setText(R.string.ycs_sold_out);
                addToCartText.setEnabled(false);
            }
        }
    }
}
