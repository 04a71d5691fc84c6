/*
 * Lists eyebrow patterns in a RecyclerView hosted by a fragment. loadItems builds the item list
 * off the main thread, with the default item first and then one PatternItem per holder, and puts
 * it into the adapter on the main thread once the Single succeeds. Position 0 is drawn as the
 * "none" tile, a pattern whose guid equals "Eyebrow_general" (ignoring case) as the original-brow
 * tile, and every other row as a regular pattern tile. Nothing loads until the returned Single is
 * subscribed.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultFragmentAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class EyebrowsPatternAdapter extends DefaultFragmentAdapter<EyebrowsPatternAdapter.PatternItem, EyebrowsPatternAdapter.PatternViewHolder> {

    /**
     * Ordinals are NONE 0, ORIGINAL 1 and PATTERN 2, which are the values getItemViewType returns.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_none, parent, false);
                return new PatternViewHolder(view);
            }
        },
        ORIGINAL {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_eyebrow_original, parent, false);
                return new PatternViewHolder(view);
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(view);
            }
        };
    }

    public static final class PatternItem extends BasePatternAdapter.PatternItem {
        public PatternItem(SkuUnit2.PatternHolder info) {
            super(info);
        }
    }

    public static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder {
        public PatternViewHolder(View view) {
            super(view);
        }
    }

    /**
     * The default item is built the same way as every other item, so it is a PatternItem too.
     */
    @Override
    protected PatternItem createDefaultItem(SkuUnit2.PatternHolder pattern) {
        return this.createPatternItem(pattern);
    }

    protected PatternItem createPatternItem(SkuUnit2.PatternHolder entity) {
        return new PatternItem(entity);
    }

    EyebrowsPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    /**
     * Returns the PATTERN view type ordinal, 2.
     */
    @Override
    protected int getItemLayout() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Any exception from getItemAt or getGuid falls back to PATTERN, so every position still
        // gets a valid type. Example: position 3 with guid "EYEBROW_GENERAL" gives 1 (ORIGINAL),
        // and position 4 with any other guid gives 2.
        try {
            if (position == 0) {
                return ViewType.NONE.ordinal();
            } else {
                PatternItem item = this.getItemAt(position);
                return "Eyebrow_general".equalsIgnoreCase(item.getGuid()) ? ViewType.ORIGINAL.ordinal() : ViewType.PATTERN.ordinal();
            }
        } catch (Exception e) {
            return ViewType.PATTERN.ordinal();
        }
    }

    /**
     * The list is created once per call and filled when the Single is subscribed. collectItems
     * runs on AppSchedulers.BACKGROUND, the result is delivered on the Android main thread, and
     * only then does applyItems replace the adapter contents.
     */
    public final Single<List<PatternItem>> loadItems(final Iterable<SkuUnit2.PatternHolder> patterns) {
        List<PatternItem> items = new ArrayList<>();
        EyebrowsPatternAdapter adapter = EyebrowsPatternAdapter.this;
        return Single.fromCallable((Callable<List<PatternItem>>) () -> adapter.collectItems(items, patterns))
                .subscribeOn(AppSchedulers.BACKGROUND)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(result -> adapter.applyItems(result));
    }

    /**
     * Fills items with defaultItem at index 0 and then the patterns in iteration order, so three
     * holders give four items. An element that is not a PatternHolder throws ClassCastException,
     * the Single reports it as an error, and applyItems never runs.
     */
    private List collectItems(List items, Iterable iterable) throws Exception {
        // The default item always comes first.
        items.add(this.defaultItem);

        for (Object o : iterable) {
            SkuUnit2.PatternHolder info = (SkuUnit2.PatternHolder) o;
            PatternItem item = this.createPatternItem(info);
            items.add(item);
        }

        return items;
    }

    /**
     * Called on the main thread because of observeOn, so replaceItems changes the adapter's state
     * there.
     */
    private void applyItems(final List<PatternItem> items) throws Exception {
        this.replaceItems(items);
    }
}
