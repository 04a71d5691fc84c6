/*
 * Builds RecyclerView lists of makeup vendors (SkuInfo2) for two screens. The shared static
 * helpers put vendors whose display names ProductNameHelper lists first, in that list's order, and
 * then sort the rest by name. Edit wraps each vendor as a plain item or a luxury item, may add a
 * leading banner item, and picks a layout for each kind. Live lays vendors out as fixed-size grid
 * pages, pads the last page with hidden placeholders, and remaps adapter positions so items fill
 * each page column by column. Both subclasses build their items once, in the constructor, through
 * replaceItems.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CustomerLogoFetcher;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ModifiedDateCacheUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ProductNameHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ItemBase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so only the nested Edit and Live classes can extend this adapter.
 */
abstract class SkuVendorAdapter extends ListRecyclerViewAdapter<SkuVendorAdapter.VendorItem, SkuVendorAdapter.VendorViewHolder> {
    private SkuVendorAdapter(Activity activity, List<? extends ViewHolderFactories.ViewTypeFactory<VendorViewHolder>> viewTypeFactories) {
        super(activity, viewTypeFactories);
    }

    /**
     * Reorders the given collection in place. Names found in ProductNameHelper's list come first,
     * in that list's order, and the rest follow case-insensitively by name. For example, with
     * names [B, A] the vendors [c, A, B, d] become [B, A, c, d].
     */
    static void orderVendors(Collection<SkuInfo2> vendors) {
        List<SkuInfo2> luxurySkus = new ArrayList<>();
        List<SkuInfo2> notLuxurySkus = new ArrayList<>();
        List<String> orderedNames = ProductNameHelper.getInstance().getNames();
        for (SkuInfo2 vendor : vendors) {
            if (orderedNames.contains(vendor.getDisplayName())) {
                luxurySkus.add(vendor);
            } else {
                notLuxurySkus.add(vendor);
            }
        }
        // The caller's own collection is emptied and refilled. Any list passed in, such as the one
        // given to a constructor, ends up reordered.
        vendors.clear();
        luxurySkus = sortByPriority(luxurySkus, orderedNames);
        sortByName(notLuxurySkus);
        vendors.addAll(luxurySkus);
        vendors.addAll(notLuxurySkus);
    }

    /**
     * Sorts the list in place by display name, ignoring case.
     */
    static void sortByName(List<SkuInfo2> vendors) {
        Collections.sort(vendors, new Comparator<SkuInfo2>() {
            @Override
            public int compare(SkuInfo2 o1, SkuInfo2 o2) {
                return compareVendors(o1, o2);
            }

            public int compareVendors(SkuInfo2 item1, SkuInfo2 item2) {
                String name1 = item1.getDisplayName();
                String name2 = item2.getDisplayName();
                return name1.compareToIgnoreCase(name2);
            }
        });
    }

    /**
     * Returns a new immutable list ordered by each name's position in orderedNames. Every element
     * must have a name in orderedNames, which orderVendors ensures, and orderedNames must not
     * contain duplicates, because Ordering.explicit rejects them.
     */
    private static List<SkuInfo2> sortByPriority(List<SkuInfo2> luxurySkus, List<String> orderedNames) {
        Ordering<String> secondOrdering = Ordering.explicit(orderedNames);
        return secondOrdering.onResultOf(new Function<SkuInfo2, String>() {
            @Override
            public String apply(SkuInfo2 skuInfo2) {
                return nameOf(skuInfo2);
            }

            private String nameOf(SkuInfo2 skuInfo2) {
                return skuInfo2.getDisplayName();
            }
        }).immutableSortedCopy(luxurySkus);
    }

    /**
     * Maps an adapter position to its item. Edit returns the stored item directly, and Live first
     * remaps the position into grid order.
     */
    public abstract VendorItem getItem(int i);

    /**
     * Searches by stored index rather than adapter position and returns the first match, or -1.
     * Live overrides this so the result is an adapter position.
     */
    public int indexOfVendor(String displayName) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemAt(i).getVendor().getDisplayName().equals(displayName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Row model wrapping one vendor. The subclasses carry no extra data; only their types decide
     * the layout and the styling.
     */
    static class VendorItem extends ItemBase.BaseItem {
        private final SkuInfo2 vendor;

        VendorItem(SkuInfo2 vendor) {
            this.vendor = vendor;
        }

        public SkuInfo2 getVendor() {
            return this.vendor;
        }
    }

    /**
     * Marks a vendor that should be shown in the luxury style.
     */
    private static class LuxuryItem extends VendorItem {
        LuxuryItem(SkuInfo2 vendor) {
            super(vendor);
        }
    }

    /**
     * Marks the leading banner entry that wraps SkuInfo2.DEFAULT.
     */
    private static class PerfectItem extends VendorItem {
        PerfectItem(SkuInfo2 vendor) {
            super(vendor);
        }
    }

    static class VendorViewHolder extends ViewHolderFactories.BaseViewHolder {
        final View bottomDivider;
        final View checkmarkView;
        final Typeface defaultTypeface;
        /**
         * Field initializers run after super(itemView) returns, so findView can already search the
         * inflated view here.
         */
        final TextView nameText = (TextView) findView(R.id.skuItemVendorName);

        VendorViewHolder(View itemView) {
            super(itemView);
            Typeface typeface;
            this.bottomDivider = findView(R.id.skuVendorItemBottomDivider);
            TextView textView = this.nameText;
            if (textView != null) {
                typeface = textView.getTypeface();
            } else {
                typeface = null;
            }
            // Saved so bind can restore the normal style on a recycled holder that was previously
            // bolded. It stays null when the layout has no name view.
            this.defaultTypeface = typeface;
            this.checkmarkView = findView(R.id.checkmarkIcon);
        }

        /**
         * The Live holder overrides this method, so this version serves Edit's layouts.
         */
        public void bind(VendorItem item, boolean showDivider) {
            this.nameText.setText(item.getVendor().getDisplayName());
            // Bold is used only when the item is a LuxuryItem and the row view is currently in the
            // activated state.
            this.nameText.setTypeface(isLuxuryActivated(item) ? Typeface.DEFAULT_BOLD : this.defaultTypeface);
            // INVISIBLE, rather than GONE, keeps the divider's space so every row keeps the same
            // height.
            this.bottomDivider.setVisibility(showDivider ? View.VISIBLE : View.INVISIBLE);
        }

        private boolean isLuxuryActivated(VendorItem item) {
            return (item instanceof LuxuryItem) && this.itemView.isActivated();
        }

        /**
         * The checkmark is optional in the layouts; GONE removes its space when it is hidden.
         */
        void setCheckmarkVisible(boolean visible) {
            View view = this.checkmarkView;
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Vertical vendor list. It can start with a banner row, followed by luxury rows and then plain
     * rows, each kind using its own layout.
     */
    static class Edit extends SkuVendorAdapter {
        /**
         * Static, so every Edit instance shares it. Each constructor clears it and then reloads it
         * before building items.
         */
        static List<Long> luxuryCustomerIds = new ArrayList<>();
        private final String luxuryIdsKey;

        /**
         * Each ordinal is the view type number returned by getItemViewType. values() passes the
         * factories to the superclass in that same order.
         */
        enum ViewType implements ViewHolderFactories.ViewTypeFactory<VendorViewHolder> {
            PERFECT {
                @Override
                public VendorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                    int layoutId = R.layout.item_sku_vendor_perfect;
                    return new VendorViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false));
                }
            },
            LUXURY {
                @Override
                public VendorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                    int layoutId = R.layout.item_sku_vendor_luxury;
                    return new VendorViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false));
                }
            },
            VENDOR {
                @Override
                public VendorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                    int layoutId = R.layout.item_sku_vendor;
                    return new VendorViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false));
                }
            }
        }

        /**
         * Fills luxuryCustomerIds from the cached LUXURY_STATUS JSON. If there is no cache, it
         * returns without adding anything.
         */
        private void loadLuxuryCustomerIds() {
            JSONObject jsonObject = ModifiedDateCacheUtils.LUXURY_STATUS.getCache();
            if (jsonObject == null) {
                return;
            }
            try {
                JSONArray jsonArray = jsonObject.getJSONArray(this.luxuryIdsKey);
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is converted through its string form, so both "12" and 12
                        // become 12L.
                        Long customerId = Long.valueOf(Long.parseLong(jsonArray.get(i).toString()));
                        luxuryCustomerIds.add(customerId);
                    }
                }
            } catch (JSONException e) {
                Log.e("getLuxuryBrands", "error: " + e);
            }
        }

        @Override
        public final void onBindViewHolder(VendorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // The divider shows under every row except the last. With 5 items, positions 0 to 3
            // show it and position 4 does not.
            holder.bind(getItemAt(position), position < getItemCount() - 1);
        }

        @Override
        public VendorItem getItem(int position) {
            return getItemAt(position);
        }

        /**
         * Chooses between two ways of deciding which vendors are luxury, then swaps in the
         * finished list in one replaceItems call.
         */
        private void buildItems(Collection<SkuInfo2> vendors) {
            List<SkuInfo2> luxuryVendors = new ArrayList<>();
            List<SkuInfo2> notLuxuryVendors = new ArrayList<>();
            List<VendorItem> items = new ArrayList<>();
            List<String> luxuryVendorOrder = ProductNameHelper.getInstance().getNames();
            List<String> enabledOrder = ProductNameHelper.getInstance().getEnabledNames();
            // When ProductNameHelper has names, luxury status comes from the enabled-names list,
            // and the customer ids are not consulted.
            if (!CollectionUtils.isEmpty(luxuryVendorOrder)) {
                orderVendors(vendors);
                items.addAll(perfectBannerItems());
                for (SkuInfo2 vendor : vendors) {
                    // A vendor whose name is in the enabled list becomes a luxury row. Vendors
                    // keep the order orderVendors gave them, so luxury and plain rows can be mixed
                    // together.
                    if (enabledOrder.contains(vendor.getDisplayName())) {
                        items.add(new LuxuryItem(vendor));
                    } else {
                        items.add(new VendorItem(vendor));
                    }
                }
            } else {
                // With no ProductNameHelper names, luxury status comes from matching vendor codes
                // against luxuryCustomerIds, and every luxury row comes before the plain rows.
                partitionLuxury(vendors, luxuryVendors, notLuxuryVendors);
                items.addAll(perfectBannerItems());
                items.addAll(luxuryItems(luxuryVendors));
                items.addAll(vendorItems(notLuxuryVendors));
            }
            replaceItems(items);
        }

        /**
         * A vendor goes into luxuryVendors if its code equals any loaded customer id, and into
         * notLuxuryVendors otherwise. Each vendor lands in exactly one list, and both lists are
         * then sorted with orderVendors.
         */
        private static void partitionLuxury(Iterable<SkuInfo2> vendors, List<SkuInfo2> luxuryVendors, List<SkuInfo2> notLuxuryVendors) {
            for (SkuInfo2 vendor : vendors) {
                boolean inLuxuryIds = false;
                Iterator<Long> it = luxuryCustomerIds.iterator();
                while (it.hasNext()) {
                    Long customerId = it.next();
                    if (vendor.getCode() == customerId.longValue()) {
                        luxuryVendors.add(vendor);
                        inLuxuryIds = true;
                        break;
                    }
                }
                if (!inLuxuryIds) {
                    notLuxuryVendors.add(vendor);
                }
            }
            orderVendors(luxuryVendors);
            orderVendors(notLuxuryVendors);
        }

        /**
         * Returns zero or one banner item. With quick launch off, there is no banner in exclusive
         * mode or during a video consultation. With quick launch on, there is a banner only if the
         * consultation brand has changed.
         */
        private static Collection<VendorItem> perfectBannerItems() {
            Collection<VendorItem> items = new ArrayList<>();
            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                if (ExclusiveModeUnit.isActive()) {
                    return items;
                }
                if (!VideoConsultationUtility.isActive()) {
                    items.add(new PerfectItem(SkuInfo2.DEFAULT));
                }
            } else if (ConsultationModeUnit.getInstance().isBrandChanged()) {
                items.add(new PerfectItem(SkuInfo2.DEFAULT));
            }
            return items;
        }

        private static Collection<VendorItem> luxuryItems(Iterable<SkuInfo2> vendors) {
            Collection<VendorItem> items = new ArrayList<>();
            for (SkuInfo2 vendor : vendors) {
                items.add(new LuxuryItem(vendor));
            }
            return items;
        }

        private static Collection<VendorItem> vendorItems(Iterable<SkuInfo2> vendors) {
            Collection<VendorItem> items = new ArrayList<>();
            for (SkuInfo2 vendor : vendors) {
                items.add(new VendorItem(vendor));
            }
            return items;
        }

        /**
         * Decides the layout by item type. PerfectItem is checked first because it and LuxuryItem
         * share the VendorItem base type.
         */
        @Override
        public int getItemViewType(int position) {
            VendorItem item = getItemAt(position);
            if (item instanceof PerfectItem) {
                return ViewType.PERFECT.ordinal();
            }
            if (item instanceof LuxuryItem) {
                return ViewType.LUXURY.ordinal();
            }
            return ViewType.VENDOR.ordinal();
        }

        /**
         * Loads the ids before building the items, because partitionLuxury reads the shared list.
         */
        public Edit(Activity activity, List<SkuInfo2> vendors) {
            super(activity, Arrays.asList(ViewType.values()));
            this.luxuryIdsKey = "luxuryCustomerIds";
            // Clearing comes first; without it, ids loaded by an earlier instance would pile up in
            // the shared list.
            luxuryCustomerIds.clear();
            loadLuxuryCustomerIds();
            buildItems(vendors);
        }
    }

    /**
     * Paged grid of vendor logos. The stored items are in row order, padded to whole pages, and
     * adapter positions are mapped onto them by toGridIndex.
     */
    static class Live extends SkuVendorAdapter {
        /**
         * COLUMNS and PAGE_SIZE are computed once, when the class loads. Later changes to quick
         * launch or brand settings do not affect them.
         */
        private static final int COLUMNS = computeColumnCount();
        private static final int PAGE_SIZE = computePageSize();
        /**
         * A single shared placeholder that getItemViewType recognizes by identity. Its view is
         * hidden.
         */
        private static final VendorItem DUMMY_ITEM = new VendorItem(new SkuInfo2("", -1L, "", ""));
        /**
         * Number of stored items on each page. It is always a whole number of rows of COLUMNS.
         */
        private final int itemsPerPage;

        /**
         * VENDOR and DUMMY inflate the same layout; DUMMY hides its view, so placeholders keep
         * their grid cell without showing anything.
         */
        enum ViewType implements ViewHolderFactories.ViewTypeFactory<VendorViewHolder> {
            VENDOR {
                @Override
                public LiveVendorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                protected LiveVendorHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                    // The accessibility variant of the layout is used when brand setup is enabled.
                    boolean enableAccessibility = ConsultationModeUnit.isBrandSetupEnabled();
                    int PriceLayoutID = enableAccessibility ? R.layout.item_sku_vendor_live_accessibility : R.layout.item_sku_vendor_live;
                    return new LiveVendorHolder(LayoutInflater.from(parent.getContext()).inflate(PriceLayoutID, parent, false), parent);
                }
            },
            DUMMY {
                @Override
                public VendorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                protected VendorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                    boolean enableAccessibility = ConsultationModeUnit.isBrandSetupEnabled();
                    int PriceLayoutID = enableAccessibility ? R.layout.item_sku_vendor_live_accessibility : R.layout.item_sku_vendor_live;
                    ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(PriceLayoutID, parent, false);
                    itemView.setVisibility(View.GONE);
                    return new LiveVendorHolder(itemView, parent);
                }
            }
        }

        /**
         * The position goes through getItem, so the bound item is the one at the remapped grid
         * index.
         */
        @Override
        public final void onBindViewHolder(VendorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.bind(getItem(position), false);
            // Only the row at the selected adapter position shows the checkmark, so rebinding
            // updates the other rows.
            holder.setCheckmarkVisible(position == getSelectedPosition());
        }

        /**
         * 4 columns only with quick launch on and orientation index 1, otherwise 3.
         */
        private static int computeColumnCount() {
            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                return 3;
            }
            return ConsultationModeUnit.getCurrentBrandConfig().getOrientationIndex() == 1 ? 4 : 3;
        }

        /**
         * 4 items per page only with quick launch on and orientation index 1, otherwise 6, which
         * gives one row of 4 or two rows of 3.
         */
        private static int computePageSize() {
            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                return 6;
            }
            return ConsultationModeUnit.getCurrentBrandConfig().getOrientationIndex() == 1 ? 4 : 6;
        }

        @Override
        public int getItemViewType(int position) {
            // Compared by reference, so only the shared DUMMY_ITEM instance counts as a
            // placeholder.
            return getItem(position) != DUMMY_ITEM ? ViewType.VENDOR.ordinal() : ViewType.DUMMY.ordinal();
        }

        /**
         * Searches through getItem, so the index returned is an adapter position, not a stored
         * index.
         */
        @Override
        public int indexOfVendor(String displayName) {
            for (int i = 0; i < getItemCount(); i++) {
                if (getItem(i).getVendor().getDisplayName().equals(displayName)) {
                    return i;
                }
            }
            return -1;
        }

        public Live(Activity activity, List<SkuInfo2> vendors) {
            super(activity, Arrays.asList(ViewType.values()));
            // With fewer vendors than a page holds, the single page shrinks to the rows needed.
            // With 3 columns and a page size of 6, 4 vendors give 6 slots, 2 vendors give 3, and 0
            // vendors give 3 through the max.
            if (vendors.size() >= PAGE_SIZE) {
                this.itemsPerPage = PAGE_SIZE;
            } else {
                int rowsReactTarget = (int) Math.ceil((double) vendors.size() / COLUMNS);
                this.itemsPerPage = Math.max(COLUMNS * rowsReactTarget, COLUMNS);
            }
            populateItems(vendors);
        }

        private void populateItems(List<SkuInfo2> vendors) {
            // Also reorders the list the caller passed in.
            orderVendors(vendors);
            List<VendorItem> items = new ArrayList<>();
            for (SkuInfo2 vendor : vendors) {
                items.add(new VendorItem(vendor));
            }
            // Pad the last page with hidden placeholders so every page is full.
            int i = this.itemsPerPage;
            // With 6 items per page, 8 vendors get (6 - 2) % 6 = 4 placeholders, making 12 items.
            // 12 vendors get (6 - 0) % 6 = 0. The outer % turns a full last page into zero
            // padding.
            int paddingLength = (i - (vendors.size() % i)) % i;
            for (int i2 = 0; i2 < paddingLength; i2++) {
                items.add(DUMMY_ITEM);
            }
            replaceItems(items);
        }

        /**
         * Uses the class-wide PAGE_SIZE rather than itemsPerPage. With 6, indices 0, 6 and 12
         * start pages.
         */
        public static boolean isPageStart(int index) {
            return index % PAGE_SIZE == 0;
        }

        /**
         * With a PAGE_SIZE of 6, index 13 is on page 2.
         */
        public static int getPageIndex(int index) {
            return index / PAGE_SIZE;
        }

        // Maps a position laid out column by column (rows counted from the bottom) to the item's index within its page.
        public int toGridIndex(int index) {
            // With 6 items per page and 3 columns, rows is 2. Position 6 gives row 0, column 0,
            // and maps to 6 + 3 × 1 + 0 = 9. Position 7 maps to 6, and position 8 maps to 10.
            int rows = this.itemsPerPage / COLUMNS;
            int baseIndex = (index / this.itemsPerPage) * this.itemsPerPage;
            int indexInPage = index % this.itemsPerPage;
            int row = indexInPage % rows;
            int column = indexInPage / rows;
            return baseIndex + (COLUMNS * ((rows - 1) - row)) + column;
        }

        /**
         * Every adapter-position lookup goes through the grid remapping.
         */
        @Override
        public VendorItem getItem(int index) {
            return getItemAt(toGridIndex(index));
        }

        /**
         * Exact, because populateItems pads the count to a multiple of itemsPerPage.
         */
        public int getPageCount() {
            return getItemCount() / this.itemsPerPage;
        }

        /**
         * 6 items per page with 3 columns gives 2 rows.
         */
        public int getRowsPerPage() {
            return this.itemsPerPage / COLUMNS;
        }

        /**
         * Logo cell whose width is set to one column's share of the parent's inner width.
         */
        static class LiveVendorHolder extends VendorViewHolder {
            private final ImageView imageView;
            View.OnLayoutChangeListener layoutChangeListener;
            private final TextView textView;

            LiveVendorHolder(View itemView, ViewGroup parent) {
                super(itemView);
                // Created before applyColumnWidth runs, because that call may register this
                // listener while the parent is not yet measured.
                this.layoutChangeListener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Removes itself after the first layout, then sets the width again now
                        // that the parent has a size.
                        v.removeOnLayoutChangeListener(this);
                        LiveVendorHolder.this.applyColumnWidth(v);
                    }
                };
                applyColumnWidth(parent);
                this.imageView = (ImageView) findView(R.id.sku_vendor_image);
                this.textView = (TextView) findView(R.id.sku_vendor_text);
            }

            /**
             * Shows the vendor's logo file when one exists on disk; otherwise it shows the
             * vendor's name as text.
             */
            @Override
            public void bind(VendorItem item, boolean showDivider) {
                if (this.itemView != null) {
                    this.itemView.setContentDescription(item.getVendor().getDisplayName() + Globals.getAppContext().getString(R.string.accessibility_button));
                }
                // The first candidate is a series image path, used only when the vendor has a
                // path. The second is the logo for the vendor's code and the current language. The
                // first file that exists wins.
                File logoFile = firstExistingFile(!TextUtils.isEmpty(item.getVendor().getPath()) ? emptyIfNull(CustomerLogoFetcher.getSkuSeriesImagePath(CustomerLogoFetcher.SkuSeriesType.CONSULTATION, item.getVendor().getPath(), QuickLaunchPreferenceHelper.QuickLaunchSettings.getRegion())) : "", emptyIfNull(CustomerLogoFetcher.getImagePath(CustomerLogoFetcher.Type.CONSULTATION, item.getVendor().getCode(), QuickLaunchPreferenceHelper.QuickLaunchSettings.getLanguage())));
                // INVISIBLE keeps both views' space, so the cell size is the same whether it shows
                // a logo or text.
                this.textView.setVisibility(logoFile != null ? View.INVISIBLE : View.VISIBLE);
                this.imageView.setVisibility(logoFile == null ? View.INVISIBLE : View.VISIBLE);
                if (logoFile != null) {
                    ActivityImageLoader.display(this.imageView, logoFile.getPath());
                } else {
                    this.textView.setText(item.getVendor().name);
                }
            }

            /**
             * Returns the first file that exists on disk, trying the first path before the second,
             * or null when neither exists.
             */
            private static File firstExistingFile(String firstPathName, String secondPathName) {
                File first = new File(firstPathName);
                File second = new File(secondPathName);
                if (first.exists()) {
                    return first;
                }
                if (second.exists()) {
                    return second;
                }
                return null;
            }

            /**
             * Sets the item width from the parent's measured width. If the parent has no width
             * yet, the work is deferred until its next layout.
             */
            void applyColumnWidth(View parent) {
                if (parent.getWidth() == 0) {
                    parent.addOnLayoutChangeListener(this.layoutChangeListener);
                    return;
                }
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
                // For example, a width of 1080 with padding of 30 on each side and 3 columns gives
                // 1020 / 3 = 340 pixels.
                layoutParams.width = (parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()) / Live.COLUMNS;
                this.itemView.setLayoutParams(layoutParams);
            }

            /**
             * Keeps a null path from reaching the File constructor, which rejects null.
             */
            private static String emptyIfNull(String path) {
                return path == null ? "" : path;
            }
        }
    }
}
