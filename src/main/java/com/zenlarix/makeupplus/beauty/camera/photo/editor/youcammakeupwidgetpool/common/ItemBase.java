package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.ItemTemplate;

import java.util.List;

/**
 * List adapter of product items (palettes, patterns, vendors). The selected row can show a buy
 * list (the views in item_button_container: more info, buy, free sample, community) whose buttons
 * go to the listeners a SkuUnit attaches.
 */
public class ItemBase<ITEM extends ItemBase.BaseItem, VH extends ItemBase.ItemViewHolder> extends ListRecyclerViewAdapter<ITEM, VH> {

    @NonNull
    private ViewHolderFactories.ItemTriggerListener moreInfoListener = ViewHolderFactories.ItemTriggerListener.NONE;
    @NonNull
    private ViewHolderFactories.ItemTriggerListener buyListener = ViewHolderFactories.ItemTriggerListener.NONE;
    @NonNull
    private ViewHolderFactories.ItemTriggerListener freeSampleListener = ViewHolderFactories.ItemTriggerListener.NONE;
    @NonNull
    private ViewHolderFactories.ItemTriggerListener communityListener = ViewHolderFactories.ItemTriggerListener.NONE;
    @NonNull
    private ViewHolderFactories.ItemTriggerListener expandListener = ViewHolderFactories.ItemTriggerListener.NONE;
    @NonNull
    private ViewHolderFactories.ItemTriggerListener dismissListener = ViewHolderFactories.ItemTriggerListener.NONE;
    @NonNull
    private ViewHolderFactories.ItemTriggerListener deleteListener = ViewHolderFactories.ItemTriggerListener.NONE;

    private boolean buyListShown;

    public ItemBase(@NonNull final Activity activity, @NonNull final List<? extends ViewHolderFactories.ViewTypeFactory<VH>> viewTypeFactories) {
        super(activity, viewTypeFactories);
    }

    @Override
    public void onBindViewHolder(@NonNull final VH holder, final int position) {
        super.onBindViewHolder(holder, position);
        holder.setBuyListVisible(buyListShown && position == getSelectedPosition());
    }

    /**
     * Moving the selection closes the buy list of the previously selected row.
     */
    @Override
    public boolean setSelectedPosition(final int position) {
        if (position != getSelectedPosition()) {
            hideBuyList();
        }
        return super.setSelectedPosition(position);
    }

    /**
     * @return the position of the first item with the given guid, or -1
     */
    public final int indexOf(@Nullable final String guid) {
        for (int position = 0; position < getItemCount(); position++) {
            if (guid != null && guid.equals(getItemAt(position).getGuid())) {
                return position;
            }
        }
        return -1;
    }

    /**
     * @return the position of the first item backed by the given SKU item, or -1
     */
    public int indexOfSku(final SkuUnit2.CachedItem<?> item) {
        for (int position = 0; position < getItemCount(); position++) {
            if (item != null && item.equals(getItemAt(position).getCachedItem())) {
                return position;
            }
        }
        return -1;
    }

    //region buy list

    public final void setOnMoreInfoListener(@Nullable final ViewHolderFactories.ItemTriggerListener listener) {
        moreInfoListener = ViewHolderFactories.orNone(listener);
    }

    public final void setOnBuyListener(@Nullable final ViewHolderFactories.ItemTriggerListener listener) {
        buyListener = ViewHolderFactories.orNone(listener);
    }

    public final void setOnFreeSampleListener(@Nullable final ViewHolderFactories.ItemTriggerListener listener) {
        freeSampleListener = ViewHolderFactories.orNone(listener);
    }

    public final void setOnCommunityListener(@Nullable final ViewHolderFactories.ItemTriggerListener listener) {
        communityListener = ViewHolderFactories.orNone(listener);
    }

    /**
     * Called with the selected row's holder when its buy list opens.
     */
    public final void setOnExpandListener(@Nullable final ViewHolderFactories.ItemTriggerListener listener) {
        expandListener = ViewHolderFactories.orNone(listener);
    }

    /**
     * Called when the buy list closes; the holder is null when the row is not on screen.
     */
    public final void setOnDismissListener(@Nullable final ViewHolderFactories.ItemTriggerListener listener) {
        dismissListener = ViewHolderFactories.orNone(listener);
    }

    /**
     * Called when the delete badge of a row is tapped.
     */
    public final void setOnDeleteListener(@Nullable final ViewHolderFactories.ItemTriggerListener listener) {
        deleteListener = ViewHolderFactories.orNone(listener);
    }

    public final boolean isBuyListShown() {
        return buyListShown;
    }

    /**
     * Nothing in this adapter locks the buy list open, so a touch outside may always close it.
     */
    public boolean isLocked() {
        return false;
    }

    /**
     * Opens the buy list of the selected row.
     */
    public final void showBuyList(@NonNull final ItemViewHolder holder) {
        if (buyListShown || holder.getItemPosition() != getSelectedPosition()) {
            return;
        }
        buyListShown = true;
        holder.setBuyListVisible(true);
        expandListener.onTrigger(holder);
    }

    public final void hideBuyList() {
        if (!buyListShown) {
            return;
        }
        buyListShown = false;
        final int position = getSelectedPosition();
        if (isValidPosition(position)) {
            notifyItemChanged(position);
        }
        dismissListener.onTrigger(null);
    }
    //endregion

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Classes
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static class BaseItem implements ListRecyclerViewAdapter.Item {
        private final String guid;
        @NonNull
        private final ItemTemplate template;
        private final String thumbnail;
        private final String name;
        private boolean isNew;
        private final String tag;

        public BaseItem() {
            this("", new ItemTemplate(), "", "", false, "");
        }

        public BaseItem(final String guid, @NonNull final ItemTemplate template, final String thumbnail, final String name, final boolean isNew, final String tag) {
            this.guid = guid;
            this.template = template;
            this.thumbnail = thumbnail;
            this.name = name;
            this.isNew = isNew;
            this.tag = tag;
        }

        public final String getGuid() {
            return guid;
        }

        @NonNull
        public final ItemTemplate getTemplate() {
            return template;
        }

        public final String getThumbnail() {
            return thumbnail;
        }

        public final String getName() {
            return name;
        }

        public final boolean isNew() {
            return isNew;
        }

        public final String getTag() {
            return tag;
        }

        /**
         * The key PanelDataCenter.setNewFlag takes for this item.
         */
        public final Object getPanel() {
            return guid;
        }

        /**
         * The SKU item behind this row; null for rows that are no SKU item (vendors).
         */
        @Nullable
        public SkuUnit2.CachedItem<?> getCachedItem() {
            return null;
        }

        public BeautyMode getBeautyMode() {
            final SkuUnit2.CachedItem<?> item = getCachedItem();
            final Object data = item == null ? null : item.getData();
            return data instanceof YMKPrimitiveData.Palette ? ((YMKPrimitiveData.Palette) data).getBeautyMode() : BeautyMode.UNDEFINED;
        }

        /**
         * The item has been seen: it is no longer new.
         */
        public void refresh() {
            isNew = false;
        }

        /**
         * Hook for items that hold on to something while listed.
         */
        public void release() {
        }
    }

    public static class ItemViewHolder extends ViewHolderFactories.BaseViewHolder {
        @Nullable
        private final View buyListContainer;

        public ItemViewHolder(@NonNull final View itemView) {
            this(itemView, true);
        }

        /**
         * @param roundCorner clip the row to the outline of its background
         */
        public ItemViewHolder(@NonNull final View itemView, final boolean roundCorner) {
            super(itemView);
            itemView.setClipToOutline(roundCorner);
            buyListContainer = findView(R.id.item_button_container);
            bindButton(R.id.item_more_info_button, itemAdapter -> itemAdapter.moreInfoListener);
            bindButton(R.id.item_shopping_cart_button, itemAdapter -> itemAdapter.buyListener);
            bindButton(R.id.item_free_sample_button, itemAdapter -> itemAdapter.freeSampleListener);
            bindButton(R.id.item_community_button, itemAdapter -> itemAdapter.communityListener);
            bindButton(R.id.item_delete_button, itemAdapter -> itemAdapter.deleteListener);
        }

        private void bindButton(final int id, @NonNull final ListenerSelector selector) {
            final View button = findView(id);
            if (button != null) {
                button.setOnClickListener(wrapClickListener(view -> {
                    final ItemBase<?, ?> itemAdapter = getItemAdapter();
                    if (itemAdapter != null) {
                        selector.select(itemAdapter).onTrigger(this);
                    }
                }));
            }
        }

        @Nullable
        private ItemBase<?, ?> getItemAdapter() {
            return adapter instanceof ItemBase ? (ItemBase<?, ?>) adapter : null;
        }

        /**
         * A tap on the selected row opens its buy list when the row has one with buttons (an empty
         * one would show nothing and only block the editor); other taps go to the adapter's triggers.
         */
        @Override
        protected boolean onItemClick() {
            final ItemBase<?, ?> itemAdapter = getItemAdapter();
            if (itemAdapter != null && buyListContainer instanceof ViewGroup && ((ViewGroup) buyListContainer).getChildCount() > 0
                    && !itemAdapter.isBuyListShown()
                    && getItemPosition() == itemAdapter.getSelectedPosition()) {
                itemAdapter.showBuyList(this);
                return true;
            }
            return super.onItemClick();
        }

        final void setBuyListVisible(final boolean visible) {
            if (buyListContainer != null) {
                buyListContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        private interface ListenerSelector {
            ViewHolderFactories.ItemTriggerListener select(ItemBase<?, ?> adapter);
        }
    }
}
