/*
 * Supplies a fixed row of five eyebrow-panel category tabs (color, pattern, arch, thickness and
 * placement) to a RecyclerView through the shared list adapter base. Each TabCategoryItem wraps a
 * TabCategory and copies its text resource, and TabViewHolder puts that text on its label. Tab
 * widths can be given from outside with setItemWidths and are applied by position each time a row
 * is bound, before the base binding runs.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EyeBrowsTabCategoryAdapter
        extends ListRecyclerViewAdapter<EyeBrowsTabCategoryAdapter.TabCategoryItem, EyeBrowsTabCategoryAdapter.TabViewHolder> {

    /**
     * Width for each tab position, written into the item view's layout params on bind; it is empty
     * until setItemWidths is called, so no width is overridden by default.
     */
    private List<Integer> itemWidths = Collections.emptyList();

    EyeBrowsTabCategoryAdapter(final Activity context) {
        // The only view type is TAB, so every row is built by the same factory.
        super(context, Arrays.asList(ViewType.values()));

        List<TabCategoryItem> items = new ArrayList<>();
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.COLOR));
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.PATTERN));
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.ARCH));
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.THICKNESS));
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.PLACEMENT));

        // The order of adding sets each tab's position, COLOR at 0 through PLACEMENT at 4, and
        // itemWidths is indexed in that same order.
        replaceItems(items);
    }

    /**
     * Keeps the given list itself and calls no notify method, so new widths only show when rows
     * are next bound. A list shorter than the tab count leaves the rest alone: three widths for
     * five tabs leave positions 3 and 4 at their inflated width.
     */
    void setItemWidths(final List<Integer> widths) {
        itemWidths = widths;
    }

    public enum ViewType implements ViewHolderFactories.ViewTypeFactory<TabViewHolder> {
        TAB {
            @Override
            public TabViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflated with attachToRoot false, because the RecyclerView attaches the row
                // itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_feature_room_tab_item, parent, false);
                return new TabViewHolder(view);
            }
        },
    }

    @Override
    public final void onBindViewHolder(final TabViewHolder holder, final int position) {
        // Only positions with a known width get their width overridden.
        if (position < itemWidths.size()) {
            holder.itemView.getLayoutParams().width = itemWidths.get(position);
        }
        super.onBindViewHolder(holder, position);
        final TabCategoryItem item = getItemAt(position);
        // The label text comes from the item at this position, so tab order follows the order of
        // the constructor.
        holder.bind(item);
    }

    /**
     * Pairs a category with its text resource, copied once at construction; the private
     * constructor means only the enclosing adapter creates these.
     */
    public static class TabCategoryItem implements ListRecyclerViewAdapter.Item {
        private final int textRes;

        private final EyebrowsPanel.TabCategory category;

        private TabCategoryItem(final EyebrowsPanel.TabCategory category) {
            this.category = category;
            this.textRes = category.textRes;
        }

        public int getTextRes() {
            return textRes;
        }

        public EyebrowsPanel.TabCategory getCategory() {
            return category;
        }
    }

    /**
     * Looks up the tabText TextView once, when the holder is created, rather than on every bind.
     */
    static class TabViewHolder extends ViewHolderFactories.BaseViewHolder {
        final TextView label;

        TabViewHolder(View view) {
            super(view);

            label = (TextView) findView(R.id.tabText);
        }

        public void bind(final TabCategoryItem item) {
            label.setText(item.getTextRes());
        }
    }
}
