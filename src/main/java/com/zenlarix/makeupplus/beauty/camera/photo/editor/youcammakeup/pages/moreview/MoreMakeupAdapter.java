/*
 * Builds the flat row list for a recycler: an optional header block (title, premium collections,
 * title), then one row per category. Each ListItem carries a ViewType. getItemViewType returns its
 * ordinal, and the constructor passes ViewType.values() in declaration order, so each type value
 * lines up with the enum constant whose factory creates the holder. onBindViewHolder then hands
 * the row's item to that holder's bind.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.AppContext;
import com.pf.common.utility.DimensionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoreMakeupAdapter extends ListRecyclerViewAdapter<MoreMakeupAdapter.ListItem, MoreMakeupAdapter.BaseViewHolder> {

    public MoreMakeupAdapter(final Activity activity, final List<BeautyCategoryItem> items) {
        // The ordinal of each ViewType must stay aligned with its position in values(). Reordering
        // the constants changes both together.
        super(activity, Arrays.asList(ViewType.values()));
        buildItems(items);
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(getItemAt(position));
        // Tags the row view with its adapter position.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemViewType(final int position) {
        return getItemAt(position).type.ordinal();
    }

    /**
     * Rebuilds the whole list, header block included.
     */
    public void setItems(final Iterable<BeautyCategoryItem> items) {
        buildItems(items);
    }

    private void buildItems(final Iterable<BeautyCategoryItem> categories) {
        List<ListItem> items = new ArrayList<>();

        // The header block is added only outside the China store and only when quick launch is
        // off. Otherwise the list starts directly with categories.
        if (!StoreProvider.CURRENT.isChina() && !QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            items.add(new ListItem(ViewType.TITLE, AppContext.get().getString(R.string.premium_collections)));
            items.add(new ListItem(ViewType.PREMIUM_COLLECTIONS));
            items.add(new ListItem(ViewType.TITLE, AppContext.get().getString(R.string.free_template)));
        }

        for (BeautyCategoryItem category : categories) {
            // Only the category with this exact id gets ONE_COLUMN_CATEGORY. Both category types
            // inflate the same layout and holder and differ only in their view type value.
            if (category.getId() == 1420059) {
                items.add(new ListItem(ViewType.ONE_COLUMN_CATEGORY, category));
            } else {
                items.add(new ListItem(ViewType.TWO_COLUMN_CATEGORY, category));
            }
        }
        replaceItems(items);
    }

    public enum ViewType implements ViewHolderFactories.ViewTypeFactory<BaseViewHolder> {
        ONE_COLUMN_CATEGORY() {
            @Override
            public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // The inflater argument is not used. The layout is inflated from the parent's
                // context with attachToRoot false.
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.makeup_download_category_item, parent, false);
                return new CategoryViewHolder(root);
            }
        },
        TWO_COLUMN_CATEGORY() {
            @Override
            public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.makeup_download_category_item, parent, false);
                return new CategoryViewHolder(root);
            }
        },
        PREMIUM_COLLECTIONS() {
            @Override
            public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_premium_collection_view, parent, false);
                return new PremiumViewHolder(root);
            }
        },
        TITLE() {
            @Override
            public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_title_view, parent, false);
                return new TitleViewHolder(root);
            }
        }
    }

    /**
     * Depending on the constructor, a row holds a title, a category or neither (the premium row).
     */
    public static class ListItem implements ListRecyclerViewAdapter.Item {
        private final ViewType type;
        private String title;
        private BeautyCategoryItem category;

        private ListItem(final ViewType viewType) {
            type = viewType;
        }

        private ListItem(final ViewType viewType, final String title) {
            type = viewType;
            this.title = title;
        }

        private ListItem(final ViewType viewType, final BeautyCategoryItem category) {
            type = viewType;
            this.category = category;
        }

        public String getTitle() {
            // Null or empty titles come back as "".
            return TextUtils.isEmpty(title) ? "" : title;
        }

        public BeautyCategoryItem getCategory() {
            return category;
        }
    }

    static class BaseViewHolder extends ViewHolderFactories.BaseViewHolder {

        BaseViewHolder(final View itemView) {
            super(itemView);
        }

        /**
         * The default bind does nothing.
         */
        public void bind(final ListItem item) {
        }
    }

    static class TitleViewHolder extends BaseViewHolder {
        final TextView titleView = findView(R.id.title);

        TitleViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final ListItem item) {
            itemView.setVisibility(View.VISIBLE);
            titleView.setText(item.getTitle());
        }
    }

    static class PremiumViewHolder extends BaseViewHolder {
        final ImageView iconView = findView(R.id.categoryNewIcon);

        PremiumViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final ListItem item) {
            // The new icon is hidden once premium collections have been seen.
            iconView.setVisibility(PreferenceHelper.hasSeenPremiumCollections() ? View.GONE : View.VISIBLE);
        }
    }

    static class CategoryViewHolder extends BaseViewHolder {
        final ImageView thumbView = findView(R.id.categoryImage);
        final TextView nameView = findView(R.id.categoryName);
        final ImageView newIconView = findView(R.id.categoryNewIcon);
        BeautyCategoryItem category;

        CategoryViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final ListItem item) {
            // Requires a category row, which only the category view types built in buildItems
            // provide.
            category = item.getCategory();
            // Hidden categories keep their slot but are GONE. The new icon uses INVISIBLE, so its
            // space is kept.
            itemView.setVisibility(category.isVisible() ? View.VISIBLE : View.GONE);
            thumbView.setImageDrawable(DimensionUtils.getDrawable(category.getImageResId()));
            nameView.setText(category.getName());
            newIconView.setVisibility(category.isNew() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
