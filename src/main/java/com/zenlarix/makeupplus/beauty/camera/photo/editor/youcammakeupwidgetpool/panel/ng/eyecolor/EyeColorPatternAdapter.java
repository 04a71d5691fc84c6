/*
 * Lists eye color patterns in a RecyclerView hosted by a fragment. Position 0 is the "original"
 * tile, drawn with the none-color layout, and every later position is a pattern tile; each kind
 * has its own EyeColorViewHolder subclass. loadItems builds the default item plus one PatternItem
 * per holder on a background scheduler and swaps the list in on the main thread.
 * getSelectedPatternGuid and getFirstPatternPosition read this list through the base's selection
 * and view types.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyecolor;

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

final class EyeColorPatternAdapter
        extends DefaultFragmentAdapter<EyeColorPatternAdapter.PatternItem, EyeColorPatternAdapter.EyeColorViewHolder> {

    /**
     * Common holder type for both rows; the two private subclasses only record which layout a
     * holder was inflated from and add no behavior.
     */
    static class EyeColorViewHolder extends BasePatternAdapter.PatternViewHolder {
        private static final class PatternViewHolder extends EyeColorPatternAdapter.EyeColorViewHolder {
            PatternViewHolder(View view) {
                super(view);
            }
        }

        private static final class OriginalViewHolder extends EyeColorPatternAdapter.EyeColorViewHolder {
            OriginalViewHolder(View view) {
                super(view);
            }
        }

        EyeColorViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Ordinals are ORIGINAL 0 and PATTERN 1, matching getItemViewType.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<EyeColorPatternAdapter.EyeColorViewHolder> {
        ORIGINAL {
            @Override
            public EyeColorPatternAdapter.EyeColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new EyeColorPatternAdapter.EyeColorViewHolder.OriginalViewHolder(view);
            }
        },
        PATTERN {
            @Override
            public EyeColorPatternAdapter.EyeColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_eye_color_pattern_edit, parent, false);
                return new EyeColorPatternAdapter.EyeColorViewHolder.PatternViewHolder(view);
            }
        };
    }

    /**
     * The default item is a PatternItem too, so position 0 reads like every other row.
     */
    @Override
    protected EyeColorPatternAdapter.PatternItem createDefaultItem(SkuUnit2.PatternHolder pattern) {
        return this.createPatternItem(pattern);
    }

    static class PatternItem extends BasePatternAdapter.PatternItem {
        PatternItem(SkuUnit2.PatternHolder info) {
            super(info);
        }
    }

    EyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(EyeColorPatternAdapter.ViewType.values()));
    }

    // Guid of the selected item, or null when nothing is selected.
    String getSelectedPatternGuid() {
        String guid = null;
        if (this.hasSelection()) {
            // The position comes from the base's selection state and is only read while
            // hasSelection is true.
            guid = this.getItemAt(this.getSelectedPosition()).getGuid();
        }
        return guid;
    }

    @Override
    protected int getItemLayout() {
        // Returns the PATTERN view type ordinal, 1.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is ORIGINAL; unlike the eyebrow adapter, the guid is not checked.
        return (position == 0 ? ViewType.ORIGINAL : ViewType.PATTERN).ordinal();
    }

    /**
     * Scans positions in order and returns the first whose type is PATTERN. Because only position
     * 0 is ORIGINAL, the result is 1 whenever there are at least two items. With one item,
     * position 0 is ORIGINAL, so the loop finds nothing and 0 is returned, the same as with no
     * items.
     */
    int getFirstPatternPosition() {
        for (int position = 0; position < this.getItemCount(); ++position) {
            if (this.getItemViewType(position) == EyeColorPatternAdapter.ViewType.PATTERN.ordinal()) {
                return position;
            }
        }

        return 0;
    }

    /**
     * A cold Single: the list is filled on AppSchedulers.BACKGROUND when it is subscribed, and the
     * result is applied to the adapter on the Android main thread.
     */
    final Single<List<EyeColorPatternAdapter.PatternItem>> loadItems(final List<SkuUnit2.PatternHolder> patterns) {
        List<EyeColorPatternAdapter.PatternItem> items = new ArrayList<>();
        EyeColorPatternAdapter adapter = EyeColorPatternAdapter.this;
        return Single.fromCallable((Callable<List<EyeColorPatternAdapter.PatternItem>>) () -> adapter.collectItems(items, patterns))
                .subscribeOn(AppSchedulers.BACKGROUND)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(result -> adapter.applyItems(result));
    }

    /**
     * defaultItem goes at index 0 and the holders follow in list order, so two holders give three
     * items, with positions 1 and 2 of PATTERN type.
     */
    private List collectItems(List items, List patterns) throws Exception {
        // The default item always comes first.
        items.add(this.defaultItem);

        for (Object o : patterns) {
            SkuUnit2.PatternHolder info = (SkuUnit2.PatternHolder) o;
            EyeColorPatternAdapter.PatternItem item = this.createPatternItem(info);
            items.add(item);
        }

        return items;
    }

    /**
     * Runs on the main thread because of observeOn, so replaceItems changes the adapter there.
     */
    private void applyItems(List<EyeColorPatternAdapter.PatternItem> items) throws Exception {
        this.replaceItems(items);
    }

    /**
     * Both createDefaultItem and collectItems build their items through this method.
     */
    protected EyeColorPatternAdapter.PatternItem createPatternItem(SkuUnit2.PatternHolder entity) {
        return new EyeColorPatternAdapter.PatternItem(entity);
    }
}
