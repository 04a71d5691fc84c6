/*
 * Lists wig patterns, with a default none row first. buildItems puts the adapter's defaultItem
 * first and wraps each holder through createPatternItem. Default positions inflate the none layout
 * with a plain holder whose bind does nothing. Other positions get a name holder that sets the
 * trigger and shows or hides the pattern name. findSelectedPattern scans the pattern rows for the
 * first one whose wig model mode is not COLORED.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.wig;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UnitLookup;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultFragmentAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

class WigPatternAdapter
        extends DefaultFragmentAdapter<WigPatternAdapter.WigPatternItem, WigPatternAdapter.WigPatternViewHolder> {

    WigPatternAdapter(Fragment fragment,
                      RecyclerView recycler) {
        super(fragment, recycler, Arrays.asList(ViewType.values()));
    }

    /**
     * Returns a new list without installing it; 3 holders give 4 items, with defaultItem, the
     * superclass field, at index 0.
     */
    public final List<WigPatternItem> buildItems(@NonNull final List<SkuUnit2.PatternHolder> holders) {
        List<WigPatternItem> result = new ArrayList<>();
        result.add(defaultItem);
        for (SkuUnit2.PatternHolder data : holders) {
            result.add(createPatternItem(data));
        }
        return result;
    }

    /**
     * Overridable factory; createDefaultItem goes through it, so default and regular rows share
     * one item type.
     */
    protected WigPatternItem createPatternItem(@NonNull SkuUnit2.PatternHolder data) {
        return new WigPatternItem(data);
    }

    @NonNull
    @Override
    protected WigPatternItem createDefaultItem(@NonNull SkuUnit2.PatternHolder item) {
        return createPatternItem(item);
    }

    @Override
    public void onBindViewHolder(@NonNull final WigPatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        WigPatternItem item = getItemAt(position);
        // The holder's bind does the per-type work: name holders set the trigger and the name,
        // while none holders do nothing.
        holder.bind(this, item);
    }

    @Override
    protected int getItemLayout() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        if (isDefaultPosition(position)) {
            return ViewType.NONE.ordinal();
        } else {
            return ViewType.PATTERN.ordinal();
        }
    }

    /**
     * Whether the list starts with the default (none) row, as buildItems always puts it first.
     */
    boolean hasNoneItem() {
        // False on an empty list, and when the first position is not the default one.
        return getItemCount() > 0 && isDefaultPosition(0);
    }

    int getNoneViewType() {
        return ViewType.NONE.ordinal();
    }

    SkuUnit2.PatternHolder findSelectedPattern() {
        for(int i = 0; i < getItemCount(); ++i) {
            // Comparing with getItemLayout, the PATTERN ordinal, skips default rows; the cast
            // assumes each pattern row's product data is PatternData.
            if (getItemViewType(i) == getItemLayout() &&
                    ((YMKPrimitiveData.PatternData)getItemAt(i).getData().getProductData())
                            .getWigModelMode() != YMKPrimitiveData.WigModelMode.COLORED) {
                return getItemAt(i).getData();
            }
        }

        // EMPTY is returned when no pattern row qualifies, including on an empty list.
        return SkuUnit2.PatternHolder.EMPTY;
    }

    static class WigPatternViewHolder extends BasePatternAdapter.PatternViewHolder {

        WigPatternViewHolder(View itemView){
            super(itemView);
        }

        /**
         * Intentionally empty base used by NONE rows; WigPatternNameViewHolder overrides it.
         */
        void bind(@NonNull WigPatternAdapter adapter, @NonNull WigPatternItem item) {
        }

        private static class WigPatternNameViewHolder extends WigPatternViewHolder {
            private final TextView nameText = (TextView)this.findView(R.id.panel_beautify_template_item_name);

            static String getPatternName(@NonNull WigPatternItem item) {
                // Unit-named patterns take their name from UnitLookup for the wig mode. Any
                // exception, such as requireNonNull on a missing unit or a failed cast, yields an
                // empty name, which hides the text.
                try {
                    return ((YMKPrimitiveData.PatternData)item.getData().getProductData()).isUnitName()
                            ? Objects.requireNonNull(UnitLookup.find(item.getData().getId(), BeautyMode.WIG)).getName()
                            : item.getName();
                } catch (Exception e) {
                    return "";
                }
            }

            @Override
            void bind(@NonNull final WigPatternAdapter adapter, @NonNull final WigPatternItem item) {
                // The trigger is set before the name, from the same item.
                setTrigger(item.getTrigger());
                String name = getPatternName(item);

                this.nameText.setText(name);
                // 0 and 8 are View.VISIBLE and View.GONE. The name shows only when it is non-empty
                // and either the row is not activated, or the pattern is not purchasable and has
                // no free sample and no more info. For example, an activated row with a
                // purchasable pattern hides its name.
                int visibleForNotActivated = !TextUtils.isEmpty(name) && (!this.itemView.isActivated() || !item.getData().isPurchasable() && !item.getData().hasFreeSample() && !item.getData().hasMoreInfo()) ? 0 : 8;
                this.nameText.setVisibility(visibleForNotActivated);
            }

            WigPatternNameViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Constant order matters: NONE is 0 and PATTERN is 1, matching the values() list the
     * constructor registers.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<WigPatternViewHolder> {
        NONE {
            @Override
            public WigPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                return new WigPatternViewHolder(inflater.inflate(R.layout.item_color_feature_none, viewGroup, false));
            }
        },
        PATTERN {
            @Override
            public WigPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                return new WigPatternViewHolder.WigPatternNameViewHolder(inflater.inflate(R.layout.item_pattern_wig, viewGroup, false));
            }
        }
    }

    static class WigPatternItem extends BasePatternAdapter.PatternItem {

        /**
         * Private, so code outside this file gets items only through createPatternItem.
         */
        private WigPatternItem(@NonNull SkuUnit2.PatternHolder data) {
            super(data);
        }
    }

    /**
     * Rebinds every row, so the rows show the current selection.
     */
    void updateSelection() {
        notifyDataSetChanged();
    }
}
