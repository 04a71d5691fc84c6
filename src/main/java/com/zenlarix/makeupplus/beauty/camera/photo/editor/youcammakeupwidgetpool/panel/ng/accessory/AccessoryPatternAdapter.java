/*
 * Builds and shows the accessory pattern list: a leading default "none" item followed by one
 * AccessoryPatternItem per pattern holder. buildItems fills a list on the background scheduler and
 * then swaps it into the adapter on the main thread through replaceItems. getItemViewType returns
 * the NONE ordinal for the default position and the PATTERN ordinal for every other position, and
 * each ordinal picks a holder factory. Binding routes the raw base holder type to a typed overload
 * that sets the item name and decides whether it shows.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultFragmentAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

final class AccessoryPatternAdapter extends DefaultFragmentAdapter {
    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(SkuUnit2.PatternHolder fakeDefaultHolder) {
        // The default item goes through createItem like any other, so it is also an
        // AccessoryPatternItem and the cast in onBindViewHolder holds for it.
        return createItem(fakeDefaultHolder);
    }

    protected AccessoryPatternItem createItem(SkuUnit2.PatternHolder holder) {
        return new AccessoryPatternItem(holder);
    }

    enum ViewType implements ViewHolderFactories.ViewTypeFactory<AccessoryPatternAdapter.PatternViewHolder> {
        /**
         * getItemViewType and getItemLayout return these ordinals, so reordering the constants
         * changes which factory builds which row.
         */
        NONE() {
            @Override
            public AccessoryPatternAdapter.PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createNoneViewHolder(inflater, parent);
            }

            public AccessoryPatternAdapter.PatternViewHolder createNoneViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The NONE row is a plain PatternViewHolder, whose setName and setNameVisibility
                // do nothing.
                return new AccessoryPatternAdapter.PatternViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        PATTERN() {
            @Override
            public AccessoryPatternAdapter.PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createPatternViewHolder(inflater, parent);
            }

            public AccessoryPatternAdapter.PatternViewHolder createPatternViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_accessory, parent, false);
                // Only PATTERN rows get a NameViewHolder, the one holder that actually shows a
                // name.
                return new AccessoryPatternAdapter.PatternViewHolder.NameViewHolder(itemView);
            }
        };
    }

    AccessoryPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    /**
     * The returned Single does nothing until something subscribes; on success the adapter already
     * holds the list it emits.
     */
    Single<List<AccessoryPatternItem>> buildItems(List<SkuUnit2.PatternHolder> holders) {
        final List<BasePatternAdapter.PatternItem> items = new ArrayList<>();
        final AccessoryPatternAdapter adapter = this;
        // The list is filled on AppContext.backgroundScheduler. The same list instance is later
        // passed to setItems in the success callback, so nothing else should modify it in between.
        return Single.fromCallable((Callable<List<AccessoryPatternItem>>) () -> adapter.appendItems(items, holders))
                .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(result -> adapter.updateItems(items));
    }

    private List appendItems(List items, List holders) throws Exception {
        // defaultItem goes first, so n holders give n + 1 items; for example, 3 holders give 4
        // rows.
        items.add(defaultItem);
        for (SkuUnit2.PatternHolder holder : (List<SkuUnit2.PatternHolder>) holders) {
            items.add(new AccessoryPatternItem(holder));
        }
        return items;
    }

    private void updateItems(List items) throws Exception {
        // This runs from doOnSuccess after observeOn, so the adapter's items are replaced on the
        // main thread.
        replaceItems(items);
    }

    // The superclass is used raw, so the base holder type is routed to the typed overload here.
    @Override
    public void onBindViewHolder(BasePatternAdapter.PatternViewHolder holder, int position) {
        onBindViewHolder((PatternViewHolder) holder, position);
    }

    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The cast relies on every item being an AccessoryPatternItem, which appendItems and
        // createItem ensure.
        final AccessoryPatternItem patternItem = (AccessoryPatternItem) getItemAt(position);
        holder.setName(patternItem.getName());
        // The name shows only when it is non-empty and, for an activated item, the pattern has no
        // buy, free sample or more info button. For example, an activated purchasable item hides
        // its name.
        holder.setNameVisibility((!TextUtils.isEmpty(patternItem.getName()) && (!holder.itemView.isActivated() || !patternItem.getData().isPurchasable()) && (!holder.itemView.isActivated() || !patternItem.getData().hasFreeSample()) && (!holder.itemView.isActivated() || !patternItem.getData().hasMoreInfo())) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getItemLayout() {
        // Pattern rows use the PATTERN view type as their layout.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // The default position is the leading "none" item that appendItems adds.
        if (isDefaultPosition(position)) {
            return ViewType.NONE.ordinal();
        }

        return ViewType.PATTERN.ordinal();
    }

    static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder {
        PatternViewHolder(View view) {
            super(view);
        }

        /**
         * This is a no-op in the base holder; NameViewHolder overrides it.
         */
        public void setName(String name) {
        }

        public void setNameVisibility(int visibility) {
        }

        private static final class NameViewHolder extends PatternViewHolder {
            private final TextView nameView;

            NameViewHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.panel_beautify_template_name);
            }

            @Override
            public void setName(String name) {
                nameView.setText(name);
            }

            @Override
            public void setNameVisibility(int visibility) {
                // This guards against a layout with no name view, which leaves nameView null.
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }
        }
    }

    public static class AccessoryPatternItem extends BasePatternAdapter.PatternItem {
        AccessoryPatternItem(SkuUnit2.PatternHolder holder) {
            super(holder);
        }
    }

}
