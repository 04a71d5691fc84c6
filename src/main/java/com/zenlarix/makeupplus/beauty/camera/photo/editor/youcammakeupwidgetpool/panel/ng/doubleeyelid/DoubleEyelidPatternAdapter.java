/*
 * Fills the double-eyelid pattern grid and tracks its single selection. The constructor shows a
 * "none" cell at once, then builds the pattern items on a background scheduler and swaps them in
 * on the main thread. Default patterns are always listed, and collection and premium patterns are
 * added only with premium access. The panel reads the selected item's GUID through
 * setupInplaceTrigger and keys its click listeners by the ViewType ordinals that getItemViewType
 * returns.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.doubleeyelid;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.rx.RxUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

final class DoubleEyelidPatternAdapter extends BasePatternAdapter<DoubleEyelidPatternAdapter.PatternItem, DoubleEyelidPatternAdapter.PatternViewHolder>{

    DoubleEyelidPatternAdapter(@NonNull final Fragment parent, @NonNull final RecyclerView patternGrid) {
        // Every ViewType is registered, so both the "none" and the pattern layouts can be created.
        super(parent, patternGrid, Arrays.asList(ViewType.values()));

        getTrigger();
    }

    private void getTrigger() {
        List<String> items = PanelDataCenter.getPatternIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.DEFAULT);
        // Without premium access only DEFAULT patterns are listed.
        if (IAPInfo.getInstance().hasPremiumAccess()) {
            items.addAll(PanelDataCenter.getPatternIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION));
            items.addAll(PanelDataCenter.getPatternIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM));
        }

        // Shows the "none" item first, then fills in the pattern items asynchronously.
        final List<PatternItem> newItems = new ArrayList<>();
        newItems.add(new PatternItem.NoneItem());
        // The list holds only the "none" item here, so the grid is never empty while patterns
        // load.
        replaceItems(newItems);

        Single
            .fromCallable((Callable<List<PatternItem>>) () -> buildItems(items, newItems))
            .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(result -> updateItems(newItems))
            .subscribe(RxUtils.defaultObserver());
    }

    private static List<PatternItem> buildItems(final List<String> triggers, final List<PatternItem> items) throws Exception {
        for (int i = 0; i < triggers.size(); i ++) {
            // IDs whose pattern is not available are skipped, so the grid can show fewer patterns
            // than IDs.
            if (PanelDataCenter.isPatternAvailable(triggers.get(i))) {
                SkuUnit2.PatternHolder patternHolder = new SkuUnit2.PatternHolder(SkuManager2.PERFECT_METADATA, triggers.get(i));
                items.add(new PatternItem.SelectablePatternItem(patternHolder));
            }
        }

        return items;
    }

    private void updateItems(@NonNull final List<PatternItem> items) throws Exception {
        replaceItems(items);
    }

    /**
     * Returns the selected item's GUID, or null when nothing is selected; the loop runs at most
     * once because getSelectedPositions yields zero or one position.
     */
    String setupInplaceTrigger() {
        String trigger = null;
        List<Integer> selectedPositions = getSelectedPositions();
        for (int position : selectedPositions) {
            trigger = getItemAt(position).getGuid();
        }

        return trigger;
    }

    private List<Integer> getSelectedPositions() {
        // The adapter has a single selection, wrapped as a list of zero or one position.
        return hasSelection() ? Collections.singletonList(getSelectedPosition()) : Collections.<Integer>emptyList();
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    @Override
    protected int getItemLayout() {
        // The PATTERN ordinal doubles as the default item layout key.
        return ViewType.PATTERN.ordinal();
    }

    // The first item is always the "none" option.
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ViewType.NONE.ordinal() : ViewType.PATTERN.ordinal();
    }

    enum ViewType implements ViewHolderFactories.ViewTypeFactory<DoubleEyelidPatternAdapter.PatternViewHolder> {
        NONE {
            @Override
            public DoubleEyelidPatternAdapter.PatternViewHolder createViewHolder(LayoutInflater inflater, @NonNull ViewGroup parent) {
                // The given inflater is not used; the layout is inflated from the parent's
                // context.
                return inflateHolder(inflater, parent);
            }

            public DoubleEyelidPatternAdapter.PatternViewHolder inflateHolder(LayoutInflater inflater, @NonNull ViewGroup parent) {
                // attachToRoot is false because the RecyclerView attaches the item view itself.
                View view =LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new DoubleEyelidPatternAdapter.PatternViewHolder(view);
            }
        },
        PATTERN {
            @Override
            public DoubleEyelidPatternAdapter.PatternViewHolder createViewHolder(LayoutInflater inflater, @NonNull ViewGroup parent) {
                return inflateHolder(inflater, parent);
            }

            public DoubleEyelidPatternAdapter.PatternViewHolder inflateHolder(LayoutInflater inflater, @NonNull ViewGroup parent) {
                // Same approach as NONE, but with the pattern cell layout.
                return new DoubleEyelidPatternAdapter.PatternViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false));
            }
        },
    }

    static final class PatternViewHolder extends BasePatternAdapter.PatternViewHolder {
        PatternViewHolder(@NonNull final View itemView) {
            super(itemView);
        }
    }

    /**
     * The private constructor means items come only from the two nested kinds: a selectable
     * pattern or the "none" entry.
     */
    static class PatternItem extends BasePatternAdapter.PatternItem{
        static final class SelectablePatternItem extends PatternItem {
            SelectablePatternItem(final SkuUnit2.PatternHolder item) {
                super(item);
            }
        }

        static final class NoneItem extends PatternItem {
            NoneItem() {
                // The "none" entry wraps the ALT_EMPTY holder, and its GUID is what the panel
                // compares as the empty pattern.
                super(SkuUnit2.PatternHolder.ALT_EMPTY);
            }
        }
        private PatternItem(SkuUnit2.PatternHolder item) {
            super(item);
        }
    }

}
