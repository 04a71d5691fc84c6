/*
 * Lists, in a RecyclerView on a panel, one row per item of a SkuSetUnit's current panel, each with
 * brand, product and item names and a cropped image. The adapter reuses the panel's cached item
 * list. When that list is empty, it builds the list from the JSON color references of the panel's
 * first pattern and caches it on the panel. Row details are resolved at bind time through
 * SkuItemLookup and stored on the row's wrapper. Each bind posts a layout freeze, and refreshItems
 * unfreezes before loading again.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuItemLookup;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.AppContext;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SkuSetProductItemInfoUnit {
    private RecyclerView recyclerView;
    private SkuSetProductItemInfoAdapter adapter;

    /**
     * With no panel view or no skuSetItemsInfo recycler, no adapter is made and show and hide do
     * nothing; hasDifferentSource reads the adapter, so it needs one.
     */
    public SkuSetProductItemInfoUnit(Activity activity, BeautyMode mode, View panelView, SkuSetUnit source, boolean showBrandAndTitle) {
        if (panelView != null) {
            this.recyclerView = (RecyclerView) panelView.findViewById(R.id.skuSetItemsInfo);
            if (this.recyclerView != null) {
                this.adapter = new SkuSetProductItemInfoAdapter(activity, this.recyclerView, mode, source, showBrandAndTitle);
                this.recyclerView.setAdapter(this.adapter);
            }
        }
    }

    /**
     * Compares by identity, so a different SkuSetUnit instance counts as a different source.
     */
    public boolean hasDifferentSource(SkuSetUnit source) {
        return this.adapter.source != source;
    }

    /**
     * Loading again on each show picks up the source's current panel.
     */
    public void show() {
        if (this.recyclerView != null) {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.adapter.refreshItems();
        }
    }

    public void hide() {
        if (this.recyclerView != null) {
            this.recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In loadItems, text is the palette guid of one color reference; EMPTY pairs UNDEFINED with an
     * empty string.
     */
    public static final class SkuSetItemInfo {
        public static final SkuSetItemInfo EMPTY = new SkuSetItemInfo(BeautyMode.UNDEFINED, "");
        public final BeautyMode mode;
        public final String text;

        public SkuSetItemInfo(BeautyMode mode, String text) {
            this.mode = mode;
            this.text = text;
        }
    }

    public static final class SkuSetProductItemInfoAdapter extends ListRecyclerViewAdapter<SkuSetProductItemInfoAdapter.ItemWrapper, SkuSetProductItemInfoAdapter.ItemViewHolder> {
        private final BeautyMode mode;
        private final SkuSetUnit source;
        private final boolean showTitle;
        private final RecyclerView recycler;

        /**
         * The only view type. The row is inflated with the parent's context instead of the given
         * inflater, and it is not attached because the RecyclerView adds it.
         */
        public enum ViewType implements ViewHolderFactories.ViewTypeFactory<ItemViewHolder> {
            SKU_SET_ITEM {
                public ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_sku_set_product_item_info, parent, false));
                }

                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createItemViewHolder(inflater, parent);
                }
            }
        }

        /**
         * status starts as perfectInfo, which bindItem reads as not yet resolved.
         */
        public static final class ItemWrapper implements ListRecyclerViewAdapter.Item {
            public static final ItemWrapper EMPTY = new ItemWrapper();
            private final SkuSetItemInfo info;
            private SkuItemLookup.SkuItemInfo status;

            ItemWrapper() {
                this.status = SkuItemLookup.SkuItemInfo.perfectInfo;
                this.info = SkuSetItemInfo.EMPTY;
            }

            public ItemWrapper(SkuSetItemInfo info) {
                this.status = SkuItemLookup.SkuItemInfo.perfectInfo;
                this.info = info;
            }

            public SkuSetItemInfo getInfo() {
                return this.info;
            }

            public SkuItemLookup.SkuItemInfo getStatus() {
                return this.status;
            }

            public void setStatus(SkuItemLookup.SkuItemInfo status) {
                this.status = status;
            }
        }

        static final class ItemViewHolder extends ViewHolderFactories.BaseViewHolder {
            final ImageView image = ((ImageView) findView(R.id.imgSeriesProduct));
            final TextView brandName = ((TextView) findView(R.id.productBrandName));
            final TextView productName = ((TextView) findView(R.id.productName));
            final TextView itemName = ((TextView) findView(R.id.productItemName));

            ItemViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * The view types are passed in enum order, and getItemViewType relies on that order by
         * returning the ordinal; items are loaded at once.
         */
        SkuSetProductItemInfoAdapter(Activity activity, RecyclerView recycler, BeautyMode mode, SkuSetUnit source, boolean showTitle) {
            super(activity, Arrays.asList(ViewType.values()));
            this.source = source;
            this.mode = mode;
            this.showTitle = showTitle;
            this.recycler = recycler;
            refreshItems();
        }

        /**
         * Unfreezes first, because a bind may have frozen the layout, and a frozen RecyclerView
         * does not lay out new items.
         */
        void refreshItems() {
            this.recycler.setLayoutFrozen(false);
            loadItems(this.mode, this.source);
        }

        @Override
        public final void onBindViewHolder(ItemViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            bindItem(holder, getItemAt(position));
        }

        /**
         * A status still at perfectInfo is looked up from the item's mode and text and then
         * stored, so later binds skip the lookup unless it returned perfectInfo again. A result
         * with PERFECT_METADATA is logged and still stored. The freeze is posted so it runs after
         * the current bind.
         */
        public void bindItem(ItemViewHolder viewHolder, ItemWrapper item) {
            SkuItemLookup.SkuItemInfo itemInfo = item.getStatus();
            if (itemInfo == SkuItemLookup.SkuItemInfo.perfectInfo) {
                itemInfo = SkuItemLookup.resolve(item.getInfo().mode, item.getInfo().text);
                if (itemInfo.getMetadata() == SkuManager2.PERFECT_METADATA) {
                    Log.warn("SkuSetProductItemInfoUnit", "The sku id " + item.getInfo().text + " not in ready Sku.", new IllegalArgumentException());
                }
                item.setStatus(itemInfo);
            }
            viewHolder.itemView.setVisibility(View.VISIBLE);
            bindTexts(viewHolder, item, itemInfo);
            AppContext.post(() -> freezeLayout());
        }

        private void freezeLayout() {
            this.recycler.setLayoutFrozen(true);
        }

        /**
         * The brand shows only when titles are enabled and it is non-empty, and the other names
         * hide when empty. The image is left untouched when the holder has no image view or the
         * key is empty, and it is hidden when the loader has no bitmap.
         */
        private void bindTexts(ItemViewHolder viewHolder, ItemWrapper item, SkuItemLookup.SkuItemInfo itemInfo) {
            if (!this.showTitle || TextUtils.isEmpty(itemInfo.getBrandName())) {
                viewHolder.brandName.setVisibility(View.GONE);
            } else {
                viewHolder.brandName.setText(itemInfo.getBrandName());
                viewHolder.brandName.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(itemInfo.getProductName())) {
                viewHolder.productName.setVisibility(View.GONE);
            } else {
                viewHolder.productName.setText(itemInfo.getProductName());
                viewHolder.productName.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(itemInfo.getItemName())) {
                viewHolder.itemName.setVisibility(View.GONE);
            } else {
                viewHolder.itemName.setText(itemInfo.getItemName());
                viewHolder.itemName.setVisibility(View.VISIBLE);
            }
            String bitmapKey = getSkuImageKey(itemInfo.getMetadata(), item.getInfo().mode);
            if (viewHolder.image != null && !TextUtils.isEmpty(bitmapKey)) {
                BitmapDrawable drawable = ActivityImageLoader.getInstance(getActivity()).getDrawable(bitmapKey);
                if (drawable == null || drawable.getBitmap() == null) {
                    viewHolder.image.setVisibility(View.GONE);
                    return;
                }
                // The crop height is truncated: a 201 px tall bitmap gives 150 rows, because
                // 150.75 is cut to 150.
                Bitmap bitmap = drawable.getBitmap();
                // Only the top three quarters of the product image are shown
                viewHolder.image.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (((double) bitmap.getHeight()) * 0.75d)));
                viewHolder.image.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Perfect metadata uses the default image of the mode's feature; any other metadata uses
         * the pattern image for its guid, with its whitelist status passed along.
         */
        public static String getSkuImageKey(SkuMetadata metadata, BeautyMode mode) {
            if (SkuManager2.isPerfect(metadata)) {
                return SkuTemplateUtils.getDefaultImageKey(getFeatureMode(mode));
            }
            return SkuManager2.getInstance().getPatternImage(metadata.getGuid(), SkuUnit2.isSkuWhiteListed(metadata.getGuid()));
        }

        /**
         * Maps the mode's feature type with subtype NONE.
         */
        static SkuBeautyMode.FeatureMode getFeatureMode(BeautyMode mode) {
            return SkuTemplateUtils.toFeatureMode(mode.getFeatureType().toString(), ItemSubType.NONE.getTypeName());
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.SKU_SET_ITEM.ordinal();
        }

        /**
         * A cached panel list is reused as it is, so its wrappers and their resolved statuses last
         * across refreshes. Otherwise one wrapper is built per color reference, in order. A
         * missing pattern, missing metadata or an empty reference list clears the adapter and
         * caches nothing, so the next refresh tries again.
         */
        private void loadItems(BeautyMode mode, SkuSetUnit unit) {
            SkuSetUnit.SkuSetPanel panel = unit.getCurrentPanel();
            List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemWrapper> infos = panel.getItemInfos();
            if (CollectionUtils.isEmpty(infos)) {
                Log.debug("SkuSetProductItemInfoUnit", "The sku items info is not ready, need prepare items");
                List<ItemWrapper> itemInfos = new ArrayList<>();
                SkuSetSupportedPattern pattern = panel.getFirstPattern();
                if (pattern == null || pattern.getMetadata() == null) {
                    Log.error("SkuSetProductItemInfoUnit", "skuSetHolder.getSkuSetSupportedPatterns() or MetadataMap is null, SkuSetInfo: " + panel.getSkuSet(), new NotAnError());
                    replaceItems(itemInfos);
                    return;
                }
                // COLOR_REFERENCES holds a JSON array; the TypeToken gives Gson the element type,
                // which a plain class literal cannot carry.
                List<SkuSetSupportedPattern.ColorReference> colorRefs = (List) GsonResponse.GSON.fromJson(pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES), new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {}.getType());
                if (CollectionUtils.isEmpty(colorRefs)) {
                    Log.error("SkuSetProductItemInfoUnit", "ColorReferences is empty, SkuSetInfo: " + panel.getSkuSet(), new NotAnError());
                    replaceItems(itemInfos);
                    return;
                }
                for (SkuSetSupportedPattern.ColorReference colorRef : colorRefs) {
                    itemInfos.add(new ItemWrapper(new SkuSetProductItemInfoUnit.SkuSetItemInfo(mode, colorRef.paletteGuid)));
                }
                replaceItems(itemInfos);
                // Cached only after a successful build.
                panel.setItemInfos(itemInfos);
                return;
            }
            Log.debug("SkuSetProductItemInfoUnit", "The sku items info already exist");
            replaceItems(infos);
        }
    }
}
