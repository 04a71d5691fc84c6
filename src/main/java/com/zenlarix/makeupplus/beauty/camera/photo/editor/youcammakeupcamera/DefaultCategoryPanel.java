/*
 * Shows the makeup categories as a four-column grid and hands a tapped category to the inherited
 * category provider. The list comes either from setCategories or, when that was never given or was
 * cleared with null, from the provider's categories filtered to the MAKEUP tab without NONE. It is
 * rebuilt when the activity is created and on each setCategories call. The video flag only changes
 * which item layout the adapter inflates. Fling input is switched off for this panel.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.utility.LocaleHelper;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel of the MAKEUP tab: a grid of the makeup categories. Tapping one hands it to the
 * camera, which opens that category's panel. Video mode uses the video item layout.
 */
public class DefaultCategoryPanel extends BaseMakeupPanel {
    /**
     * Number of grid columns; each row holds four category items.
     */
    private static final int SPAN_COUNT = 4;

    private final CategoryGridAdapter adapter = new CategoryGridAdapter();
    private RecyclerView recyclerView;
    /**
     * Read by the adapter on every getItemViewType call, so changing it takes effect on the next
     * bind.
     */
    private boolean videoMode;
    /**
     * Categories set by the caller; null lists the camera's categories of the MAKEUP tab.
     */
    private List<LiveCategoryCtrl.LiveCategory> categories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid is built in code instead of inflated; it is the view returned by
        // getContentView.
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), SPAN_COUNT));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView, presumably once the inherited provider is usable;
        // before that a null provider just yields an empty grid.
        refreshCategories();
    }

    @Override
    public void onDestroyView() {
        // Dropped so getContentView returns null while the panel has no view.
        recyclerView = null;
        super.onDestroyView();
    }

    /**
     * Shows these categories instead of the camera's own list.
     */
    public void setCategories(List<LiveCategoryCtrl.LiveCategory> categories) {
        // A copy is kept, so later changes to the caller's list do not show up until setCategories
        // is called again.
        this.categories = categories == null ? null : new ArrayList<>(categories);
        refreshCategories();
    }

    /**
     * Video mode uses the video layout for the items; the grid is bound again.
     */
    public void setVideoMode(boolean videoMode) {
        this.videoMode = videoMode;
        // Rebinding makes every position report the new layout id as its view type, so holders of
        // the other layout are not reused.
        adapter.notifyDataSetChanged();
    }

    private void refreshCategories() {
        final List<LiveCategoryCtrl.LiveCategory> items = new ArrayList<>();
        // Caller-supplied categories are taken as they are, with no tab or NONE filtering.
        if (categories != null) {
            items.addAll(categories);
        } else if (categoryProvider != null) {
            for (LiveCategoryCtrl.LiveCategory category : categoryProvider.getCategories()) {
                // For example, a provider list of NONE, LIP_COLOR and a non-MAKEUP category yields
                // only LIP_COLOR.
                if (category != LiveCategoryCtrl.LiveCategory.NONE
                        && category.getTab() == LiveCategoryCtrl.TabCategory.MAKEUP) {
                    items.add(category);
                }
            }
        }
        adapter.setItems(items);
    }

    private void onCategoryClicked(LiveCategoryCtrl.LiveCategory category) {
        // Taps do nothing when no provider is set.
        if (categoryProvider != null) {
            categoryProvider.selectCategory(category);
        }
    }

    /**
     * The panel has no selection that a fling over the preview could step through.
     */
    @Override
    public boolean isFlingEnabled() {
        // Returning false tells callers there is nothing to step through, so the empty fling
        // handlers below are not expected to matter.
        return false;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }

    @Override
    public void onFlingReset() {
    }

    @Override
    public BeautyMode getBeautyMode() {
        // The panel belongs to no single beauty mode.
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getContentView() {
        return recyclerView;
    }

    @Override
    public String getScreenName() {
        return "LiveMakeupCategories";
    }

    /**
     * Holds its own copy of the item list; setItems replaces it wholesale and redraws every row.
     */
    private final class CategoryGridAdapter extends RecyclerView.Adapter<CategoryHolder> {
        private final List<LiveCategoryCtrl.LiveCategory> items = new ArrayList<>();

        void setItems(List<LiveCategoryCtrl.LiveCategory> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The layout resource id itself serves as the view type, which onCreateViewHolder
            // inflates directly.
            return videoMode ? R.layout.item_makeup_category_video : R.layout.item_makeup_category_photo;
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            final LiveCategoryCtrl.LiveCategory category = items.get(position);
            // The label is uppercased with the app locale from LocaleHelper. A category whose text
            // id is 0 leaves the label as inflated.
            if (holder.label != null && category.getTextId() != 0) {
                holder.label.setText(holder.itemView.getContext().getString(category.getTextId())
                        .toUpperCase(LocaleHelper.getLocale()));
            }
            if (holder.redDot != null) {
                // Both layouts are read through optional views, so a layout missing the label or
                // dot still binds; the dot is always hidden here.
                holder.redDot.setVisibility(View.INVISIBLE);
            }
            // The listener captures the category bound at this position, so a tap selects exactly
            // the item shown.
            holder.itemView.setOnClickListener(v -> onCategoryClicked(category));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final View redDot;

        CategoryHolder(View itemView) {
            super(itemView);
            // Looked up once per holder; either view may be null if the inflated layout lacks that
            // id.
            label = (TextView) itemView.findViewById(R.id.category);
            redDot = itemView.findViewById(R.id.redDot);
        }
    }
}
