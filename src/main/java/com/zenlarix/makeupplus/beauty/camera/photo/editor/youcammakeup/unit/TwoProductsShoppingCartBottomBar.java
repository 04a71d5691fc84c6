/*
 * Shows a bottom bar with up to two product color swatches, each opening a shopping cart. show()
 * makes the bar visible and starts loadData, which pairs the first two bitmaps from the
 * DataSource2 with the first two palette entries of the current SKU set panel. It keeps the pairs
 * whose shopping URI is present and binds them on the main thread, and any error or empty result
 * hides the bar. Every public method does nothing when the layout lacks
 * twoProductsShoppingCartBottomBar, and instances are made through Builder.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.GenericItemAction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.ItemAction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.net.URI;
import java.util.List;

public final class TwoProductsShoppingCartBottomBar {
    private final Activity activity;
    private final View bottomBar;
    private final SkuSetUnit skuManager;
    private final DataSource2 dataSource;
    private final BeautyMode beautyMode;

    private View firstProductView;
    private View secondProductView;
    private ImageView firstColorBall;
    private ImageView secondColorBall;

    /**
     * Starts as an already-disposed handle so the first loadData can call dispose without a null
     * check.
     */
    private Disposable disposable = Disposables.disposed();

    private TwoProductsShoppingCartBottomBar(Builder builder) {
        this.activity = builder.activity;
        this.bottomBar = builder.bottomBarView.findViewById(R.id.twoProductsShoppingCartBottomBar);
        this.skuManager = builder.skuManager;
        this.dataSource = builder.dataSource;
        this.beautyMode = builder.beautyMode;

        // The child views stay null here, but show and hide both check bottomBar first, so the
        // binding code is never reached.
        if (bottomBar == null) {
            return;
        }

        firstProductView = bottomBar.findViewById(R.id.firstSubProduct);
        secondProductView = bottomBar.findViewById(R.id.secondSubProduct);
        firstColorBall = (ImageView) bottomBar.findViewById(R.id.firstSubProductColorBall);
        secondColorBall = (ImageView) bottomBar.findViewById(R.id.secondSubProductColorBall);
    }

    public void show() {
        if (bottomBar == null) {
            return;
        }
        bottomBar.setVisibility(View.VISIBLE);
        loadData();
    }

    public void hide() {
        if (bottomBar == null) {
            return;
        }
        bottomBar.setVisibility(View.GONE);
    }

    private static boolean isValidUri(URI uri) {
        return (uri != null) && (!uri.toString().isEmpty());
    }

    /**
     * Each emission of updateData is a list of bitmaps; take(2) keeps the first two, zipWith pairs
     * them in order with the two palette holders, and toList emits once both two-item streams
     * complete. With the default source, which never emits, nothing is ever bound and the bar
     * stays visible but empty.
     */
    private void loadData() {
        // Cancels any earlier load so its result cannot be bound over a newer one.
        disposable.dispose();

        SkuSetSupportedPattern panel = skuManager.getCurrentPanel().getFirstPattern();
        if (panel == null) {
            hide();
            return;
        }

        // Pair the first two bitmaps with the first two products of the pattern.
        disposable = dataSource.updateData()
                .concatMapIterable(TwoProductsShoppingCartBottomBar::checkBitmapCount)
                .take(2L)
                .zipWith(fetchProducts(panel), ProductItem::new)
                .filter(TwoProductsShoppingCartBottomBar::hasValidUri)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::bindProducts, this::onLoadError);
    }

    /**
     * Throwing turns a list of fewer than two bitmaps into an error, so onLoadError hides the bar
     * instead of binding a single swatch.
     */
    private static Iterable<Bitmap> checkBitmapCount(final List<Bitmap> list) throws Exception {
        if (list.size() < 2) {
            throw new IllegalArgumentException("The size of bitmaps is less than 2");
        }
        return list;
    }

    /**
     * Pairs whose product has a null or empty shopping URI are dropped, so the list may end up
     * with zero, one or two items.
     */
    private static boolean hasValidUri(final ProductItem productItem) throws Exception {
        return isValidUri(productItem.skuItem.getShoppingUri());
    }

    /**
     * Indexes refer to the filtered list: when the first pair was dropped, index 0 holds the
     * second bitmap and product. Each view opens the product it shows.
     */
    private void bindProducts(final List list) throws Exception {
        final ItemAction itemAction = new GenericItemAction();
        if (CollectionUtils.isEmpty(list)) {
            hide();
        } else if (list.size() == 1) {
            firstProductView.setVisibility(View.VISIBLE);
            secondProductView.setVisibility(View.GONE);

            firstColorBall.setImageBitmap(((ProductItem) list.get(0)).bitmap);
            firstProductView.setOnClickListener(v -> this.onFirstProductClick(itemAction, list, v));
        } else {
            firstProductView.setVisibility(View.VISIBLE);
            secondProductView.setVisibility(View.VISIBLE);

            firstColorBall.setImageBitmap(((ProductItem) list.get(0)).bitmap);
            secondColorBall.setImageBitmap(((ProductItem) list.get(1)).bitmap);

            firstProductView.setOnClickListener(v -> this.onFirstProductPairClick(itemAction, list, v));
            secondProductView.setOnClickListener(v -> this.onSecondProductClick(itemAction, list, v));
        }
    }

    /**
     * Same effect as onFirstProductClick; both open the cart for the item at index 0.
     */
    private void onFirstProductPairClick(final ItemAction itemAction, final List list, final View v) {
        itemAction.openShoppingCart(activity, ((ProductItem) list.get(0)).skuItem);
    }

    private void onFirstProductClick(final ItemAction itemAction, final List list, final View v) {
        itemAction.openShoppingCart(activity, ((ProductItem) list.get(0)).skuItem);
    }

    private void onSecondProductClick(final ItemAction itemAction, final List list, final View v) {
        itemAction.openShoppingCart(activity, ((ProductItem) list.get(1)).skuItem);
    }

    /**
     * Errors come from either count check or from the sources, and each one is logged and hides
     * the bar.
     */
    private void onLoadError(final Throwable throwable) throws Exception {
        Log.e("TwoProductsShoppingCartBottomBar", "Something wrong when TwoProductsShoppingCartBottomBar update data.", throwable);
        hide();
    }

    /**
     * Emits a PaletteHolder for each of the panel's first two palette GUIDs, in order; fewer than
     * two GUIDs becomes an error.
     */
    private io.reactivex.Observable<SkuUnit2.PaletteHolder> fetchProducts(SkuSetSupportedPattern panel) {
        return io.reactivex.Single.just(panel)
                .map(SkuSetUnit.SkuSetPanel::getPaletteGuids)
                .flattenAsObservable(TwoProductsShoppingCartBottomBar::checkPaletteIds)
                .take(2L)
                .map(this::createProductItem);
    }

    private static Iterable<String> checkPaletteIds(final List<String> list) throws Exception {
        if (list.size() < 2) {
            throw new IllegalArgumentException("The size of paletteIDs is less than 2");
        }
        return list;
    }

    private SkuUnit2.PaletteHolder createProductItem(final String paletteId) throws Exception {
        // Metadata is looked up by the beauty mode's feature type name, the palette id and the SKU
        // whitelist; the id is kept alongside it in the holder.
        final SkuMetadata metadata = SkuManager2.getInstance().getSkuMetadata(beautyMode.getFeatureType().toString(), paletteId, SkuUnit2.getWhiteList());
        return new SkuUnit2.PaletteHolder(metadata, paletteId);
    }

    public static final class Builder {
        private final Activity activity;
        private final View bottomBarView;
        private final SkuSetUnit skuManager;
        private final BeautyMode beautyMode;
        /**
         * A bar built without setDataSource uses a source that never emits, so it stays empty.
         */
        private DataSource2 dataSource = DataSource2.DEFAULT_SOURCE;

        public Builder(Activity activity, View bottomBarView, SkuSetUnit skuManager, BeautyMode beautyMode) {
            this.activity = activity;
            this.bottomBarView = bottomBarView;
            this.skuManager = skuManager;
            this.beautyMode = beautyMode;
        }

        /**
         * Null restores the default source instead of being stored.
         */
        public Builder setDataSource(DataSource2 dataSource) {
            if (dataSource == null) {
                this.dataSource = DataSource2.DEFAULT_SOURCE;
            } else {
                this.dataSource = dataSource;
            }
            return this;
        }

        public TwoProductsShoppingCartBottomBar build() {
            return new TwoProductsShoppingCartBottomBar(this);
        }
    }

    /**
     * One bound pair: the swatch bitmap and the product that it opens.
     */
    private static final class ProductItem {
        Bitmap bitmap;
        SkuUnit2.PaletteHolder skuItem;

        ProductItem(Bitmap bitmap, SkuUnit2.PaletteHolder skuItem) {
            this.bitmap = bitmap;
            this.skuItem = skuItem;
        }
    }

    @FunctionalInterface
    public interface DataSource2 {
        /**
         * Observable::never yields an updateData that never emits or completes.
         */
        DataSource2 DEFAULT_SOURCE = io.reactivex.Observable::never;

        io.reactivex.Observable<List<Bitmap>> updateData();
    }
}
