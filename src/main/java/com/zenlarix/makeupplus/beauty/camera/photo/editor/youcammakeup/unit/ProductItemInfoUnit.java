/*
 * Binds the details of the chosen makeup item into a panel of price, brand, name and logo views,
 * and starts an app-indexing action for that item. The constructor looks up each view once inside
 * the panel's product_item_info container. loadProduct then resolves the item on a background
 * scheduler, and bindProduct fills the views on the main thread before loadLogos picks a logo.
 * bindProductResponse fills the same views directly from a store query response. applyOrientation
 * re-points the name views to landscape copies, so it must run before binding for the new layout
 * to receive text. The two static methods download customer and series logos to local files and
 * save their paths in preferences, which loadLogos later reads.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.appindex.AppIndexClient;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.appindex.AppIndexClient.AppIndexAction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoByAppResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPair;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CustomerLogoFetcher;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ModifiedDateCacheUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuItemLookup;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuItemLookup.SkuItemInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.rx.RxUtils;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.json.JSONObject;

import widget.OutlineTextView;

public class ProductItemInfoUnit {
    /**
     * Root of the info panel. Every show, hide and visibility method checks it for null, because
     * the constructor stores whatever the lookup returns.
     */
    @NonNull private final View productInfoView;
    /**
     * Container for the text rows, toggled separately from the whole panel by showTextInfo and
     * hideTextInfo.
     */
    @Nullable private View productTextInfoView;
    @Nullable private TextView sellingPriceView;
    /**
     * The constructor strikes this through, so it reads as the pre-discount price.
     */
    @Nullable private TextView originalPriceView;
    @Nullable private TextView brandNameView;
    @Nullable private OutlineTextView itemNameView;
    @Nullable private OutlineTextView productNameView;
    /**
     * Gets the same product name as productNameView but stays INVISIBLE, so it takes the text's
     * size in the layout without being drawn.
     */
    @Nullable private TextView productNameMeasuredView;
    @Nullable private ImageView logoView;
    @Nullable private ImageView seriesLogoView;
    @Nullable private AppIndexClient appIndexingClient;
    @NonNull
    private final String appLinkBase;
    @NonNull
    private final BeautyMode beautyMode;
    @Nullable
    private AppIndexAction indexingAction;
    @Nullable
    private Disposable loadDisposable;

    public ProductItemInfoUnit(@NonNull final BeautyMode bm, @NonNull final View panel) {
        beautyMode = bm;
        appLinkBase = "android-app://" + Globals.getInstance().getApplicationContext().getPackageName() + "/ymk/action/pickphoto/";
        productInfoView = panel.findViewById(R.id.product_item_info);

        // Without the info container, the remaining views stay null and no indexing client is
        // connected; the show, hide and visibility methods then do nothing or report false.
        if (productInfoView == null) {
            return;
        }

        productTextInfoView = productInfoView.findViewById(R.id.product_text_info);
        sellingPriceView = (TextView) productInfoView.findViewById(R.id.product_selling_price);

        originalPriceView = (TextView) productInfoView.findViewById(R.id.product_original_price);

        // ORs the strike-through flag into the existing paint flags rather than replacing them, so
        // flags set by the layout are kept.
        if (originalPriceView != null) {
            originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        brandNameView = (TextView) productInfoView.findViewById(R.id.product_brand_name);
        itemNameView = (OutlineTextView) productInfoView.findViewById(R.id.product_item_name);
        productNameView = (OutlineTextView) productInfoView.findViewById(R.id.product_name);
        productNameMeasuredView = (TextView) productInfoView.findViewById(R.id.product_name_measured_view);
        logoView = (ImageView) productInfoView.findViewById(R.id.product_logo);
        seriesLogoView = (ImageView) productInfoView.findViewById(R.id.product_series_logo);

        // Connects now so an action can start as soon as the first product is bound; release
        // disconnects it.
        startAppIndexing();

        // With brand setup enabled, the names are drawn at full opacity with a solid black outline
        // instead of a shadow.
        if (ConsultationModeUnit.isBrandSetupEnabled()) {
            applyOutlineStyle();
        }
    }

    private void applyOutlineStyle() {
        productNameView.setAlpha(1.0f);
        // A zero-radius shadow layer removes any shadow the layout gave the text, leaving the
        // width-2 outline as the only contrast; the item name gets the same treatment below.
        productNameView.setShadowLayer(0, 0, 0, 0);
        productNameView.setOutlineWidth(2);
        productNameView.setOutlineColor(Color.BLACK);

        itemNameView.setAlpha(1.0f);
        itemNameView.setShadowLayer(0, 0, 0, 0);
        itemNameView.setOutlineWidth(2);
        itemNameView.setOutlineColor(Color.BLACK);
    }

    /**
     * Disconnects the indexing client that the constructor connected.
     */
    public void release() {
        stopAppIndexing();
    }

    private void startAppIndexing() {
        appIndexingClient = AppIndexClient.getInstance();
        appIndexingClient.connect();
    }

    private void stopAppIndexing() {
        if (appIndexingClient != null) {
            appIndexingClient.disconnect();
        }
    }

    private void startIndexingAction(@NonNull final String titleText, @NonNull final String featureType, @NonNull final String skuGuid, @NonNull final String skuItemGuid) {

        // Builds the link from the base, feature type and both ids. For feature type F, sku A and
        // item B, the link ends in
        // pickphoto/F?SkuGuid=A&SkuItemGuid=B&SourceType=appindexing&SourceId=A, with the sku id
        // repeated as the source id; the description is empty.
        indexingAction = appIndexingClient.createAction(Uri.parse(appLinkBase + featureType + "?SkuGuid=" + skuGuid + "&SkuItemGuid=" + skuItemGuid + "&SourceType=appindexing&SourceId=" + skuGuid), titleText, "");

        if (appIndexingClient != null) {
            appIndexingClient.start(indexingAction);
        }
    }

    private void endIndexingAction() {
        // Ends the action at most once: the field is cleared afterwards, so repeated calls do
        // nothing until a new action starts.
        if (appIndexingClient != null && indexingAction != null) {
            appIndexingClient.end(indexingAction);
            indexingAction = null;
        }
    }

    private void showTextInfo() {
        if (productTextInfoView != null) {
            productTextInfoView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isTextInfoVisible() {
        return productTextInfoView != null && productTextInfoView.getVisibility() == View.VISIBLE;
    }

    public void hideTextInfo() {
        if (productTextInfoView != null) {
            // INVISIBLE keeps the text rows' space in the layout, so hiding them does not shift
            // the rest of the panel.
            productTextInfoView.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isInfoVisible() {
        if (productInfoView != null &&
            productInfoView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Also makes the text rows visible again, undoing an earlier hideTextInfo.
     */
    public void showInfo() {
        if (productInfoView != null) {
            showTextInfo();
            productInfoView.setVisibility(View.VISIBLE);
        }
    }

    public void hideInfo() {
        if (productInfoView != null) {
            productInfoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the views from a store query response instead of a resolved item. The prices need both
     * price views. If there is no formatted original price, both prices stay INVISIBLE; otherwise
     * the selling price is shown, and the struck-through original price appears only when the
     * response reports a discount.
     */
    public void bindProductResponse(@NonNull final QueryProductBySkuResponse response) {
        if (sellingPriceView != null && originalPriceView != null) {
            // set original price
            if (TextUtils.isEmpty(response.formattedOriginalPrice)) {
                originalPriceView.setVisibility(View.INVISIBLE);
                sellingPriceView.setVisibility(View.INVISIBLE);
            } else {
                if (response.hasDiscount()) {
                    originalPriceView.setText(response.formattedOriginalPrice);
                    originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    originalPriceView.setVisibility(View.INVISIBLE);
                }

                sellingPriceView.setText(response.formattedSellingPrice);
                sellingPriceView.setVisibility(View.VISIBLE);
            }
        }

        if (!TextUtils.isEmpty(response.brandName)) {
            brandNameView.setText(response.brandName);
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }

        // This path always hides the item-name row.
        itemNameView.setVisibility(View.GONE);

        // Both name views get the text, with the measured copy kept INVISIBLE so it only takes up
        // space; an empty name hides both with GONE.
        if (!TextUtils.isEmpty(response.productName)) {
            productNameMeasuredView.setText(response.productName);
            productNameMeasuredView.setVisibility(View.INVISIBLE);
            productNameView.setText(response.productName);
            productNameView.setVisibility(View.VISIBLE);
        } else {
            productNameMeasuredView.setVisibility(View.GONE);
            productNameView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts resolving the item for a new selection. It first ends the previous indexing action
     * and disposes any earlier lookup, so only the latest call binds its result.
     */
    public void loadProduct(@NonNull final String skuGuid, @NonNull final String skuItemGuid) {
        endIndexingAction();
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        final ProductItemInfoUnit that = this;

        // The lookup runs on the app's background scheduler, and the result arrives on the main
        // thread, where bindProduct touches the views.
        loadDisposable = io.reactivex.Single
           .fromCallable(new Callable<SkuItemInfo>() {

                @Override
                public SkuItemInfo call() throws Exception {
                    return that.fetchProduct(skuItemGuid);
                }
            })
           .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
           .observeOn(AndroidSchedulers.mainThread())
           .subscribeWith(RxUtils.wrapConsumer(skuItemInfo -> that.onProductLoaded(skuGuid, skuItemGuid, skuItemInfo)));
    }

    @NonNull
    private SkuItemInfo fetchProduct(@NonNull final String skuItemGuid) throws Exception {
        return SkuItemLookup.resolve(beautyMode, skuItemGuid);
    }

    private void onProductLoaded(@NonNull final String skuGuid, @NonNull final String skuItemGuid, @NonNull final SkuItemInfo skuItemInfo) throws Exception {
        bindProduct(skuGuid, skuItemGuid, skuItemInfo);
    }

    /**
     * Prices come from the product response that VideoConsultationUtility caches for the item id,
     * not from skuItemInfo. With no cached response, both prices are hidden with GONE, whereas
     * bindProductResponse uses INVISIBLE.
     */
    private void bindProduct(@NonNull final String skuGuid, @NonNull final String skuItemGuid, @NonNull final SkuItemInfo skuItemInfo) {
        if (sellingPriceView != null && originalPriceView != null) {
            final QueryProductBySkuResponse queryProductResponse = VideoConsultationUtility.getInstance().getProductResponse(skuItemGuid);

            if (queryProductResponse != null) {
                // set original price

                if (queryProductResponse.hasDiscount()) {
                    originalPriceView.setText(queryProductResponse.formattedOriginalPrice);
                    originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    originalPriceView.setVisibility(View.GONE);
                }

                sellingPriceView.setText(queryProductResponse.formattedSellingPrice);
                sellingPriceView.setVisibility(View.VISIBLE);
            } else {
                originalPriceView.setVisibility(View.GONE);
                sellingPriceView.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(skuItemInfo.getBrandName())) {
            brandNameView.setText(skuItemInfo.getBrandName());
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }

        // Unlike bindProductResponse, this path shows the item-name row when the resolved item has
        // an item name.
        if (!TextUtils.isEmpty(skuItemInfo.getItemName())) {
            itemNameView.setText(skuItemInfo.getItemName());
            itemNameView.setVisibility(View.VISIBLE);
        } else {
            itemNameView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(skuItemInfo.getProductName())) {
            productNameMeasuredView.setText(skuItemInfo.getProductName());
            productNameMeasuredView.setVisibility(View.INVISIBLE);
            productNameView.setText(skuItemInfo.getProductName());
            productNameView.setVisibility(View.VISIBLE);
        } else {
            productNameMeasuredView.setVisibility(View.GONE);
            productNameView.setVisibility(View.GONE);
        }

        // An indexing action starts only when a brand name exists. Its title joins brand and
        // product name with a space, so brand B and product P give "B P".
        if (!skuItemInfo.getBrandName().isEmpty()) {
            startIndexingAction(skuItemInfo.getBrandName() + " " + skuItemInfo.getProductName(), skuItemInfo.getFeatureType(), skuGuid, skuItemGuid);
        }

        // Logos load last, from the item's metadata, after all text is bound.
        loadLogos(skuItemInfo.getMetadata());
    }

    /**
     * A series logo takes precedence over the customer logo. With consultation enabled, the lookup
     * uses the consultation series type and the consultation-stored paths; otherwise it uses the
     * general type and general stored paths. The value passed as customerId is that stored paths
     * string.
     */
    private void loadLogos(@NonNull final SkuMetadata skuItem) {
        final CustomerLogoFetcher.SkuSeriesType type =
            (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled()) ? CustomerLogoFetcher.SkuSeriesType.CONSULTATION :
                CustomerLogoFetcher.SkuSeriesType.GENERAL;
        final String customerId = (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled()) ? QuickLaunchPreferenceHelper.QuickLaunchSettings.getConsultationSeriesLogoPaths() : PreferenceHelper.getSeriesLogoPaths();

        final String path = CustomerLogoFetcher.getSkuSeriesImagePath(type, skuItem.getSkuSeriesId(), customerId);

        // When a series logo path exists, the series logo image is set but stays INVISIBLE in
        // consultation mode, and the customer logo is hidden in both modes.
        if (seriesLogoView != null && !TextUtils.isEmpty(path)) {
            seriesLogoView.setImageURI(Uri.parse(path));
            seriesLogoView.setVisibility(QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationEnabled() ? View.INVISIBLE : View.VISIBLE);
            logoView.setVisibility(View.INVISIBLE);
        } else if (logoView != null) {
            final String logoPath = CustomerLogoFetcher.getImagePath(
                CustomerLogoFetcher.Type.GENERAL,
                skuItem.getCustomerId(),
                PreferenceHelper.getCustomerLogoPaths()
            );

            logoView.setImageURI(Uri.parse(logoPath));
            logoView.setVisibility(View.VISIBLE);
            if (seriesLogoView != null) {
                seriesLogoView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Downloads the customer logos only while no customer logo paths are stored. Customers come
     * from the cached customer-status JSON; a missing cache is logged, and an empty customer list
     * ends quietly. On success the id-to-local-path map is serialized into preferences. Failures
     * are dropped, so the preference stays empty and the next call tries again.
     */
    public static void downloadCustomerLogos() {
        if (!TextUtils.isEmpty(PreferenceHelper.getCustomerLogoPaths())) {
            return;
        }

        final JSONObject customerInfoJson = ModifiedDateCacheUtils.CUSTOMER_STATUS.getCache();

        if (customerInfoJson == null) {
            Log.e("ProductItemInfoUnit", "downloadCustomerLogos json object null");
            return;
        }

        final Collection<SkuRecord> customerInfos = CustomerInfoByAppResponse.parseCustomers(customerInfoJson);

        if (customerInfos.isEmpty()) {
            return;
        }

        FutureHelper.addCallback(CustomerLogoFetcher.downloadLogos(CustomerLogoFetcher.Type.GENERAL, customerInfos,
                                             ConsultationModeUnit.ConsultationCallback.EMPTY),
                       new com.google.common.util.concurrent.FutureCallback<CustomerLogoFetcher.IdLocalPathMap>() {
            @Override
            public void onSuccess(@NonNull final CustomerLogoFetcher.IdLocalPathMap map) {
                saveLogoMap(map);
            }

            private void saveLogoMap(final CustomerLogoFetcher.IdLocalPathMap map) {
                PreferenceHelper.setCustomerLogoPaths(CustomerLogoFetcher.serializeIdMap(map));
            }

            @Override
            public void onFailure(@NonNull final Throwable throwable) {
                // ignore
            }
        });
    }

    /**
     * Returns a Completable that downloads series logos for the series of the given items. For
     * each customer-info response, a null response or an empty customer list completes at once.
     * Otherwise, files whose image URL changed are deleted, the new logos are downloaded, and
     * their local paths are merged into the stored path map.
     */
    public static io.reactivex.Completable downloadSkuSeriesLogos(@NonNull final Iterable<SkuMetadata> skuItems) {
        return CustomerLogoFetcher.fetchCustomerInfo(skuItems).flatMapCompletable(
            new Function<CustomerInfoResponse, CompletableSource>() {
            @Override
            public CompletableSource apply(@NonNull final CustomerInfoResponse response) throws Exception {
                if (response == null) {
                    Log.e("ProductItemInfoUnit", "downloadSkuSeriesLogos response null");
                    return io.reactivex.Completable.complete();
                }

                final Collection<SkuPair> customers = response.getCustomers();

                if (customers.isEmpty()) {
                    Log.e("ProductItemInfoUnit", "downloadSkuSeriesLogos customer is empty");
                    return io.reactivex.Completable.complete();
                }

                // Deletes the local files of series whose URL changed before the new download
                // begins, so an outdated image does not stay on disk.
                removeStaleSeriesLogos(customers);

                final Future<?> future = FutureHelper.addCallback(
                    CustomerLogoFetcher.downloadSeriesLogos(CustomerLogoFetcher.SkuSeriesType.GENERAL, customers),
                    new FutureCallback<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>() {
                        @Override
                        public void onSuccess(@NonNull final CustomerLogoFetcher.SkuSeriesIdLocalPathMap map) {
                            saveSeriesLogos(map);
                        }

                        private void saveSeriesLogos(
                            final CustomerLogoFetcher.SkuSeriesIdLocalPathMap map
                        ) {
                            Log.log("ProductItemInfoUnit", "downloadSeriesLogos success");

                            // An empty result leaves the stored paths untouched.
                            if (!CollectionUtils.isEmpty(map)) {
                                // Reads the stored map back so the merge keeps paths for series
                                // absent from this response, while putAll overwrites any series
                                // downloaded again.
                                final CustomerLogoFetcher.SkuSeriesIdLocalPathMap oldMap = CustomerLogoFetcher.deserializeSeriesPathMap(
                                    PreferenceHelper.getSeriesLogoPaths());

                                // merge the new paths into the stored map
                                oldMap.putAll(map);
                                PreferenceHelper.setSeriesLogoPaths(CustomerLogoFetcher.serializeSeriesPathMap(oldMap));
                            }

                        }

                        @Override
                        public void onFailure(@NonNull final Throwable throwable) {
                            Log.log("ProductItemInfoUnit", "downloadSeriesLogos failed", throwable);
                        }
                    });

                // Completable.fromFuture blocks the subscribing thread in get, which is why the
                // chain subscribes on the io scheduler. The Completable completes or fails with
                // the Future returned by FutureHelper.addCallback.
                return io.reactivex.Completable.fromFuture(future);
            }

                // Compares each new pair of series id and image URL with the stored URL map.
                // Series with no stored URL or an unchanged URL are skipped. For a changed URL,
                // the recorded local file is deleted if it exists; for example, stored URL u1 for
                // series s and a new pair (s, u2) delete the file recorded for s.
                private void removeStaleSeriesLogos(Iterable<SkuPair> customers) {
                                                    final CustomerLogoFetcher.SkuSeriesIdImageUrlMap oldMap =
                            CustomerLogoFetcher.deserializeSeriesUrlMap(PreferenceHelper.getSeriesLogoUrls());

                    if (!oldMap.isEmpty()) {
                        final CustomerLogoFetcher.SkuSeriesIdLocalPathMap oldLocalPaths =
                                CustomerLogoFetcher.deserializeSeriesPathMap(PreferenceHelper.getSeriesLogoPaths());

                        for (SkuPair skuPair : customers) {
                            final String oldImageUrl = oldMap.get(skuPair.getFirst());

                            if (oldImageUrl == null) {
                                continue;
                            }

                            if (oldImageUrl.equals(skuPair.getSecond())) {
                                continue;
                            }

                            final String oldLocalPath = oldLocalPaths.get(skuPair.getFirst());

                            if (TextUtils.isEmpty(oldLocalPath)) {
                                continue;
                            }

                            final File oldFile = new File(oldLocalPath);

                            if (oldFile.exists()) {
                                oldFile.delete();
                            }
                        }
                    }
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Re-points the brand, item and product-name fields to the landscape copies for ROTATION_90
     * and ROTATION_270, and to the portrait ones for any other value, then shows only the matching
     * container. Later bind calls therefore write into the visible container. The price views,
     * logo views and productTextInfoView keep the references the constructor set.
     */
    public void applyOrientation(final int orientation) {
        if (productInfoView != null) {
            try {
                switch (orientation) {
                    case Surface.ROTATION_90:
                        brandNameView = (TextView) productInfoView.findViewById(R.id.product_brand_name_landscape_90);
                        itemNameView = (OutlineTextView) productInfoView.findViewById(R.id.product_item_name_landscape_90);
                        productNameView = (OutlineTextView) productInfoView.findViewById(R.id.product_name_landscape_90);
                        productNameMeasuredView = (TextView) productInfoView.findViewById(R.id.product_name_measured_view_landscape_90);
                        productInfoView.findViewById(R.id.product_text_info).setVisibility(View.GONE);
                        productInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.GONE);
                        productInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.VISIBLE);
                        break;
                    case Surface.ROTATION_270:
                        brandNameView = (TextView) productInfoView.findViewById(R.id.product_brand_name_landscape_270);
                        itemNameView = (OutlineTextView) productInfoView.findViewById(R.id.product_item_name_landscape_270);
                        productNameView = (OutlineTextView) productInfoView.findViewById(R.id.product_name_landscape_270);
                        productNameMeasuredView = (TextView) productInfoView.findViewById(R.id.product_name_measured_view_landscape_270);
                        productInfoView.findViewById(R.id.product_text_info).setVisibility(View.GONE);
                        productInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.VISIBLE);
                        productInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.GONE);
                        break;
                    default:
                        brandNameView = (TextView) productInfoView.findViewById(R.id.product_brand_name);
                        itemNameView = (OutlineTextView) productInfoView.findViewById(R.id.product_item_name);
                        productNameView = (OutlineTextView) productInfoView.findViewById(R.id.product_name);
                        productNameMeasuredView = (TextView) productInfoView.findViewById(R.id.product_name_measured_view);
                        productInfoView.findViewById(R.id.product_text_info).setVisibility(View.VISIBLE);
                        productInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.GONE);
                        productInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.GONE);
                        break;
                }
            } catch (Throwable e) {
                // Any exception from a lookup or cast is logged at debug level and swallowed,
                // which can leave the fields only partly re-pointed.
                Log.d("ProductItemInfoUnit", "", e);
            }
        }
    }
}
