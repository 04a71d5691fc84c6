/*
 * Shows a vertical list of skin-care brands next to a horizontal row of products for whichever
 * brand is lined up with a fixed selection border. The brand list uses FinalViewSnapHelper with
 * its target center placed on that border. Taps go through changeSelectedPosition, which updates
 * the adapter, counts the brand in selectedProductsByBrand and scrolls the brand onto the border.
 * When scrolling goes idle, the brand nearest the border becomes selected and its products for the
 * current score are loaded from brandCenter. If there are none, the score switches to ALL for the
 * rest of the dialog and the listener is told. Tapping the full-page view hands the brand to
 * SkinCareDailyActivity and dismisses the dialog.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.SkinCareDailyActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.BrandCounter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.Product;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.ProductMenuAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareBrand;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareBrandCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinDiaryBrandListingAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ViewabilityTracker;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;

import w.dialogs.BaseDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SkinCareBrandListingDialog extends BaseDialog {
    private final ClickListenerFactory scrollHelper = new ClickListenerFactory();
    private final List<SkinCareBrand> brandEntries = new ArrayList<>();
    private final FinalViewSnapHelper snapHelper = new FinalViewSnapHelper();
    /**
     * Border thickness in pixels, subtracted when placing both the border view and the snap
     * target.
     */
    private final int borderWidth = DimensionUtils.getDimensionPixelSize(R.dimen.t1dp);
    private final OnBrandSelectedListener brandListener;
    private final SkinCareDaily.SkinRecord skinRecord;
    private final SkinCareBrandCenter brandCenter;
    /**
     * Y translation in pixels, taken from the constructor's bottomPadding argument, where the
     * product row and border sit; it is also the anchor for the snap target and the padding math.
     */
    private final int initialTranslation;
    private final Map<String, BrandCounter> productsByBrand;
    private final Map<String, BrandCounter> selectedProductsByBrand;

    private SkinCareBrand selectedBrand;
    private RecyclerView brandsRecyclerView;
    private RecyclerView productsRecyclerView;
    private SkinDiaryBrandListingAdapter brandAdapter;
    private int bottomPadding;
    private int topPadding;
    /**
     * Starts at -1 so that the first valid position, including 0, is never mistaken for the
     * current one.
     */
    private int selectedPosition = -1;
    private View selectedBrandBorder;
    private SkinCareDaily.Score score;
    /**
     * True only while the user's finger is dragging the brand list; programmatic snapping is
     * skipped then so that it does not fight the gesture.
     */
    private boolean isDragging;
    private int topSpacing;
    private ViewabilityTracker brandSnapHelper;

    /**
     * Computed as round(4.7 × t70dp) + 5 × t10dp in pixels; for example, 140 px and 20 px give 658
     * + 100 = 758. It is used by both topPadding and topSpacing.
     */
    private final int dialogTopOffset = (int) (
            Math.round(DimensionUtils.getDimensionPixelSize(R.dimen.t70dp) * 4.7)
                + (DimensionUtils.getDimensionPixelSize(R.dimen.t10dp) * 5));

    /**
     * The cast requires the dialog's activity to be a SkinCareDailyActivity; the tracker is reset
     * before the dialog is dismissed.
     */
    private final View.OnClickListener fullPageClickListener = scrollHelper.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((SkinCareDailyActivity) getActivity()).setCurrentBrand(selectedBrand);
            brandSnapHelper.reset();
            dismiss();
        }
    });

    /**
     * The bottomPadding argument is stored as initialTranslation; the bottomPadding field is
     * computed later in the layout listener. The brands are added into this dialog's own list, so
     * later changes to the caller's collection do not reach it.
     */
    public SkinCareBrandListingDialog(Activity context,
                                      Collection<SkinCareBrand> brandEntries,
                                      SkinCareBrand selectedBrand,
                                      SkinCareBrandCenter brandCenter,
                                      SkinCareDaily.Score score,
                                      SkinCareDaily.SkinRecord skinRecord,
                                      int bottomPadding,
                                      Map<String, BrandCounter> productsByBrand,
                                      Map<String, BrandCounter> selectedProductsByBrand,
                                      OnBrandSelectedListener brandListener) {

        super(context, R.layout.dialog_skin_care_brand_product_listing);

        this.brandEntries.addAll(brandEntries);

        setSelectedBrand(selectedBrand);
        this.initialTranslation = bottomPadding;
        this.brandCenter = brandCenter;
        this.skinRecord = skinRecord;
        this.score = score;
        this.brandListener = brandListener;
        this.productsByBrand = productsByBrand;
        this.selectedProductsByBrand = selectedProductsByBrand;
    }

    private void setSelectedBrand(SkinCareBrand selectedBrand) {
        this.selectedBrand = selectedBrand;
    }

    /**
     * Called each time the brand list goes idle. Each visible row of BRAND type is passed to
     * BrandCounter.countBrand with productsByBrand, so a brand that stays visible is passed again
     * on every settle. Rows of other types are skipped, and nothing happens before onCreate has
     * created the tracker.
     */
    private void updateBrandProducts() {
        if (brandSnapHelper == null) {
            return;
        }
        // count each visible brand item
        Collection<Integer> visiblePositions = brandSnapHelper.collectVisiblePositions();
        for (Integer pos : visiblePositions) {
            SkinDiaryBrandListingAdapter.ListingItem item = brandAdapter.getItemAt(pos);
            if (item.getViewType() == SkinDiaryBrandListingAdapter.ViewType.BRAND) {
                BrandCounter.countBrand(productsByBrand, item.getBrand());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must be found first because setupLayout uses them, and setupLayout must
        // compute topPadding before the adapter's LayoutMetrics are built.
        brandsRecyclerView = (RecyclerView) findViewById(R.id.brandsRecyclerView);

        brandSnapHelper = new ViewabilityTracker(brandsRecyclerView);

        productsRecyclerView = (RecyclerView) findViewById(R.id.productsRecyclerView);
        selectedBrandBorder = findViewById(R.id.skinCareSelectedBrandBorder);

        setupLayout();

        brandAdapter = new SkinDiaryBrandListingAdapter(getActivity(),
                brandEntries,
                new SkinDiaryBrandListingAdapter.LayoutMetrics(initialTranslation, topPadding, bottomPadding),
                score);

        brandsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        brandsRecyclerView.setAdapter(brandAdapter);
        setupBrandClickListener(brandAdapter);
        setupBrandList();
        // Adapter positions run one past brandEntries indices here, so the brand at index 0 maps
        // to position 1. The adapter must already be set, since changeSelectedPosition calls into
        // it.
        changeSelectedPosition(brandEntries.indexOf(selectedBrand) + 1);

        // The first product row is shown immediately with the constructor's score, without waiting
        // for a scroll to settle.
        final List<Product> products = findProductsForBrand(selectedBrand);
        showProducts(products);

        findViewById(R.id.fullPage).setOnClickListener(fullPageClickListener);
    }

    private void setupLayout() {
        // 1. spacing above the brand list
        topPadding = (initialTranslation > dialogTopOffset) ? (initialTranslation - dialogTopOffset) : 0;

        // 2. translate product list in place
        findViewById(R.id.skinCareProductDivider).setTranslationY(initialTranslation);

        productsRecyclerView.setTranslationY(initialTranslation);

        // 3. translate selection border in place
        selectedBrandBorder.setTranslationY(initialTranslation - borderWidth);

        updateBorderBackground();

        // 4. update paddings after layout
        getContentView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A bottom of 0 or less means the view has no real size yet, so the listener stays
                // registered until a real layout arrives.
                if (bottom <= 0) {
                    return;
                }
                // The listener is removed after the first real layout, so the paddings are
                // computed once.
                getContentView().removeOnLayoutChangeListener(this);
                final int screenHeight = bottom - top;
                // With screenHeight 1920, dialogTopOffset 758, initialTranslation 900 and
                // topPadding 142, topSpacing = 758 + 1020 = 1778 and bottomPadding = 1920 − 142 −
                // 1778 = 0.
                topSpacing = dialogTopOffset + (screenHeight - initialTranslation);
                bottomPadding = screenHeight - topPadding - topSpacing;
                brandsRecyclerView.setPadding(0, topPadding, 0, bottomPadding);
                brandsRecyclerView.requestLayout();
            }
        });
    }

    private void setupBrandList() {

        snapHelper.attachToRecyclerView(brandsRecyclerView);

        // Targets the center of a t72dp-tall band that starts at the border's top edge. With
        // initialTranslation 900, borderWidth 3 and t72dp 216, the target is 897 + 108 = 1005.
        snapHelper.setTargetCenter(initialTranslation - borderWidth + DimensionUtils.getDimensionPixelSize(R.dimen.t72dp) / 2);

        brandsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // The idle state arrives both after a user scroll and after the helper's own snap
                // scrolls, so a selection can settle more than once per gesture.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    onScrollSettled();

                    updateBrandProducts();
                }

                // This flag is updated after the idle handling, so onScrollSettled still sees the
                // state from before idle. A drag released without a fling keeps it true, and the
                // programmatic snap is skipped.
                isDragging = (newState == RecyclerView.SCROLL_STATE_DRAGGING);
            }

            private void onScrollSettled() {
                final RecyclerView.ViewHolder holder = findCenterViewHolder();
                if (holder != null) {

                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1), which
                    // changeSelectedPosition ignores.
                    final int position = holder.getAdapterPosition();
                    changeSelectedPosition(position);

                    List<Product> products;
                    boolean isMakingScoreAll = false;
                    products = findProductsForBrand(selectedBrand);
                    // When the brand has no products for the current score, the score becomes ALL,
                    // the products are reloaded, the adapter is rebound and the border is
                    // recolored. The score never switches back while the dialog lives.
                    if (CollectionUtils.isEmpty(products)) {
                        isMakingScoreAll = true;
                        score = SkinCareDaily.Score.ALL;
                        products = findProductsForBrand(selectedBrand);
                        brandAdapter.setBrands(brandEntries, score);
                        updateBorderBackground();
                    }
                    showProducts(products);

                    // The listener is called on every settle that finds a center row, even when
                    // the selected position did not change.
                    brandListener.onBrandSelected(selectedBrand, isMakingScoreAll);
                }
            }

            // Uses the snap helper's own lookup, so the "center" is the row nearest the border
            // target, not the middle of the list.
            RecyclerView.ViewHolder findCenterViewHolder() {
                final View view = snapHelper.findSnapView(brandsRecyclerView.getLayoutManager());
                return view != null ? brandsRecyclerView.getChildViewHolder(view) : null;
            }
        });
    }

    private List<Product> findProductsForBrand(SkinCareBrand skinCareBrand) {

        // Each score maps to one product type and its matching skinRecord value, and ALL passes
        // all four values. A score not listed in the switch returns the empty list.
        List<Product> products = Collections.emptyList();
        switch (score) {

            case SPOT:
                products = brandCenter.getProductsByScore(skinCareBrand.getId(),
                        Product.Type.SPOT,
                        skinRecord.skinAge,
                        skinRecord.spot);
                break;

            case WRINKLE:
                products = brandCenter.getProductsByScore(skinCareBrand.getId(),
                        Product.Type.WRINKLE,
                        skinRecord.skinAge,
                        skinRecord.wrinkle);
                break;

            case TEXTURE:
                products = brandCenter.getProductsByScore(skinCareBrand.getId(),
                        Product.Type.TEXTURE,
                        skinRecord.skinAge,
                        skinRecord.texture);
                break;

            case DARK_CIRCLE:
                products = brandCenter.getProductsByScore(skinCareBrand.getId(),
                        Product.Type.DARK_CIRCLE,
                        skinRecord.skinAge,
                        skinRecord.darkCircle);
                break;

            case ALL:
                products = brandCenter.getProductsByScores(skinCareBrand.getId(),
                        skinRecord.skinAge,
                        skinRecord.spot,
                        skinRecord.wrinkle,
                        skinRecord.texture,
                        skinRecord.darkCircle);
                break;
        }

        return products;
    }

    private void showProducts(List<Product> products) {
        // A new adapter and a new layout manager are built on every call, so the previous product
        // row is replaced rather than updated and starts over from its first item.
        final ProductMenuAdapter adapter = new ProductMenuAdapter(getActivity(), products, false, score, null, null);
        productsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        productsRecyclerView.setAdapter(adapter);
    }

    private void setupBrandClickListener(SkinDiaryBrandListingAdapter adapter) {
        adapter.setTriggerListener(SkinDiaryBrandListingAdapter.ViewType.BRAND.ordinal(),
                new ViewHolderFactories.ItemTriggerListener() {
                    @Override
                    public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                        // A tap only selects and scrolls the brand; its products are loaded later,
                        // in onScrollSettled, once the scroll goes idle.
                        changeSelectedPosition(holder.getAdapterPosition());
                        return true;
                    }
                });
    }

    private void changeSelectedPosition(int newSelectedPosition) {
        Log.d("SkinCareBrandListingDialog", "changeItemPosition, pos: " + newSelectedPosition);

        // Negative positions and the current position are ignored, so repeated settles on the same
        // row do no work here.
        if (newSelectedPosition < 0 || newSelectedPosition == selectedPosition) {
            return;
        }

        selectedPosition = newSelectedPosition;

        brandAdapter.setSelectedPosition(selectedPosition);

        final SkinDiaryBrandListingAdapter.ListingItem selectedItem = brandAdapter.getSelectedItem();
        SkinCareBrand brand = selectedItem.getBrand();
        // The brand is counted only when its reference differs from the current brand. The first
        // call from onCreate usually selects the constructor's brand, so that brand is not
        // counted.
        if (selectedBrand != brand) {
            BrandCounter.countBrand(selectedProductsByBrand, brand);
        }
        setSelectedBrand(brand);

        scrollToBrandPosition(selectedPosition);
    }

    private void scrollToBrandPosition(int newSelectedPosition) {
        if (!isDragging) {
            // stopScroll ends any running fling first, so the fling does not override the jump and
            // snap.
            brandsRecyclerView.stopScroll();
            snapHelper.scrollToPositionAndSnap(newSelectedPosition);
        }
    }

    private void updateBorderBackground() {
        // Picks the border drawable for the current score; it runs at setup and again when the
        // score falls back to ALL.
        switch (score) {
            case SPOT:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_red_border);
                break;
            case WRINKLE:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_green_border);
                break;
            case TEXTURE:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_purple_border);
                break;
            case DARK_CIRCLE:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_yellow_border);
                break;
            case ALL:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_light_green_border);
                break;
        }
    }

    /**
     * Returns the same map passed to the constructor, filled in place by updateBrandProducts.
     */
    public Map<String, BrandCounter> getProductsByBrand() {
        return productsByBrand;
    }

    /**
     * Returns the same map passed to the constructor, filled in place by changeSelectedPosition.
     */
    public Map<String, BrandCounter> getSelectedProductsByBrand() {
        return selectedProductsByBrand;
    }

    public interface OnBrandSelectedListener {
        /**
         * isScoreOrAll is true only on the settle that switched the score to ALL.
         */
        void onBrandSelected(SkinCareBrand brand, boolean isScoreOrAll);
    }
}
