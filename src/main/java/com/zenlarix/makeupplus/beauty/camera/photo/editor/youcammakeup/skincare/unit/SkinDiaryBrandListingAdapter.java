/*
 * A RecyclerView adapter that lists brand images between a top and a bottom spacer row. Each brand
 * row shows a selection indicator and a border picked by the shared skin score. The constructor
 * computes the spacer heights from the layout metrics and screen height into static fields, which
 * the ViewType factories read when they create spacer views. Those heights are therefore shared by
 * every instance, and the most recently constructed adapter's values apply. setBrands rebuilds the
 * whole list, spacers included.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.DimensionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SkinDiaryBrandListingAdapter extends ListRecyclerViewAdapter<SkinDiaryBrandListingAdapter.ListingItem, SkinDiaryBrandListingAdapter.BaseViewHolder> {

    /**
     * Written by each constructor and read only when spacer views are created. Changing them later
     * does not resize spacer views that already exist.
     */
    private static int paddingTopHeight;
    private static int paddingBottomHeight;

    @Override
    public final void onBindViewHolder(final BaseViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(getActivity(), getItemAt(position), getSelectedPosition() == position);
    }

    public SkinDiaryBrandListingAdapter(final Activity activity,
                                        final Iterable<SkinCareBrand> brands,
                                        LayoutMetrics layoutMetrics,
                                        final SkinCareDaily.Score score) {
        // Every ViewType is registered, and each ordinal matches the value returned by
        // getItemViewType.
        super(activity, Arrays.asList(ViewType.values()));

        // The top spacer is the header height minus the status bar height, for example 300 − 60 =
        // 240 px.
        paddingTopHeight = layoutMetrics.headerHeight - layoutMetrics.statusBarHeight;
        int deviceHeight = Globals.getInstance().getResources().getDisplayMetrics().heightPixels;
        float featuredViewHeight = DimensionUtils.getDimensionPixelSize(R.dimen.t70dp);
        // The bottom spacer fills whatever the screen has left below the header, one featured row
        // and the footer, for example 1920 − 300 − 140 − 200 = 1280 px.
        paddingBottomHeight = Math.round(deviceHeight - layoutMetrics.headerHeight - featuredViewHeight - layoutMetrics.footerHeight);

        populateItems(brands, score);
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is the view type, so reordering the ViewType constants changes these
        // values.
        return getItemAt(position).viewType.ordinal();
    }

    // The brand entries are framed by a top and a bottom padding item.
    private void populateItems(final Iterable<SkinCareBrand> brands, final SkinCareDaily.Score score) {
        List<ListingItem> items = new ArrayList<>();
        items.add(ListingItem.paddingTopItem);

        for (final SkinCareBrand brand : brands) {
            // Every brand row carries the same score, so all borders share one style.
            items.add(new ListingItem(ViewType.BRAND, brand, score));
        }

        items.add(ListingItem.paddingBottomItem);
        replaceItems(items);
    }

    /**
     * These heights are read only by the constructor to size the spacers.
     */
    public static class LayoutMetrics {
        int headerHeight;
        int statusBarHeight;
        int footerHeight;
        public LayoutMetrics(int headerHeight, int statusBarHeight, int footerHeight) {
            this.headerHeight = headerHeight;
            this.statusBarHeight = statusBarHeight;
            this.footerHeight = footerHeight;
        }
    }

    public void setBrands(final Iterable<SkinCareBrand> brands, final SkinCareDaily.Score score) {
        populateItems(brands, score);
    }

    /**
     * The default bind does nothing, which is why spacer rows ignore their item.
     */
    static class BaseViewHolder extends ViewHolderFactories.BaseViewHolder {
        BaseViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(final Activity activity,
                         final ListingItem item,
                         final boolean isSelected) {

        }
    }

    public static class ListingItem implements ListRecyclerViewAdapter.Item {
        /**
         * The spacer rows share these two static instances, each holding the null brand and no
         * score.
         */
        private static final ListingItem paddingTopItem = new ListingItem(ViewType.PADDING_TOP, SkinCareBrand.nullBrand, null);
        private static final ListingItem paddingBottomItem = new ListingItem(ViewType.PADDING_BOTTOM, SkinCareBrand.nullBrand, null);

        private final ViewType viewType;
        private final SkinCareBrand brand;
        private final SkinCareDaily.Score score;

        private ListingItem(final ViewType viewType, final SkinCareBrand brand, SkinCareDaily.Score score) {
            this.viewType = viewType;
            this.brand = brand;
            this.score = score;
        }

        public String getIconUrl() {
            return brand.getDescription();
        }

        public SkinCareBrand getBrand() {
            return brand;
        }

        public SkinCareDaily.Score getScore() {
            return score;
        }

        public ViewType getViewType() {
            return viewType;
        }
    }

    static class PaddingViewHolder extends BaseViewHolder {
        PaddingViewHolder(final View itemView) {
            super(itemView);
        }
    }

    static class BrandViewHolder extends BaseViewHolder {
        final ImageView icon;
        final View indicator;
        final View border;

        BrandViewHolder(final View itemView) {
            super(itemView);
            this.icon = (ImageView) findView(R.id.brandIcon);
            this.indicator = findView(R.id.brandIndicator);
            this.border = findView(R.id.brandBorder);
        }

        @Override
        public void bind(final Activity activity, final ListingItem item, final boolean isSelected) {
            // The image is loaded asynchronously from whatever string the item's getIconUrl
            // returns.
            Glide.with(activity)
                    .load(Uri.parse(item.getIconUrl()))
                    .into(this.icon);

            // Both branches set visibility explicitly, so a recycled view never keeps the previous
            // row's indicator.
            if (isSelected) {
                this.indicator.setVisibility(View.VISIBLE);
            } else {
                this.indicator.setVisibility(View.GONE);
            }

            applyBorderStyle(item);
        }

        private void applyBorderStyle(ListingItem item) {
            // A score that matches none of these cases leaves the border's current background as
            // it was, which on a recycled view may be the previous row's style.
            switch (item.getScore()) {
                case ALL:
                    border.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
                    break;
                case SPOT:
                    border.setBackgroundResource(R.drawable.unit_skincare_brand_border);
                    break;
                case TEXTURE:
                    border.setBackgroundResource(R.drawable.unit_skincare_texture_border);
                    break;
                case WRINKLE:
                    border.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
                    break;
                case DARK_CIRCLE:
                    border.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
                    break;
            }
        }
    }

    public enum ViewType implements ViewHolderFactories.ViewTypeFactory<BaseViewHolder> {
        PADDING_TOP {
            @Override
            public PaddingViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // The spacer is a plain view created in code, and its height is taken from the
                // static field at the moment of creation.
                final View view = new View(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingTopHeight));
                return new PaddingViewHolder(view);
            }
        },

        BRAND {
            @Override
            public BrandViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // The view is inflated against the parent for its layout params but not attached,
                // because the RecyclerView attaches it itself.
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_skin_care_brand_image, parent, false);
                return new BrandViewHolder(view);
            }
        },

        PADDING_BOTTOM {
            @Override
            public PaddingViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = new View(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingBottomHeight));
                return new PaddingViewHolder(view);
            }
        }
    }
}
