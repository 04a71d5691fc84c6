/*
 * Shows face-contour patterns in a RecyclerView, with a "none" entry at the base adapter's default
 * position followed by one entry per pattern holder. loadPatterns first shows only the default
 * item, then builds the full list on a background scheduler and replaces the adapter's items again
 * on the main thread when the returned Single succeeds. View types are the ordinals of the
 * ViewType enum, whose constants also act as the factories that inflate each thumbnail layout.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultFragmentAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FaceContourPatternAdapter extends DefaultFragmentAdapter<FaceContourPatternAdapter.PatternItem, FaceContourPatternAdapter.PatternViewHolder> {
    FaceContourPatternAdapter(final Fragment fragment, final RecyclerView recyclerView) {
        // Every ViewType constant is handed to the base adapter, so a view type ordinal can be
        // turned back into the factory that builds its holder.
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    protected PatternItem createDefaultItem(final SkuUnit2.PatternHolder patternHolder) {
        return new PatternItem(patternHolder);
    }

    @Override
    public void onBindViewHolder(final PatternViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
    }

    @Override
    protected int getItemLayout() {
        // Returns the PATTERN ordinal (1) rather than a layout resource id.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(final int position) {
        // The default position gets NONE (ordinal 0) and every other position gets PATTERN
        // (ordinal 1).
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    /**
     * The adapter shows only the default item right away; the pattern items are added only when
     * the returned Single is subscribed, because fromCallable runs its work on subscription. On
     * success, the same list object, now filled, is passed to replaceItems.
     */
    public final Single<List<PatternItem>> loadPatterns(final Iterable<SkuUnit2.PatternHolder> patterns) {
        final List<PatternItem> items = new ArrayList<>();
        // The default item stays at index 0, so three pattern holders give a list of four items.
        items.add(defaultItem);
        replaceItems(items);

        return Single.fromCallable(() -> buildItems(patterns, items))
                .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(result -> updateItems(items));
    }

    private static List<PatternItem> buildItems(final Iterable<SkuUnit2.PatternHolder> patterns, final List<PatternItem> items) throws Exception {
        for (final SkuUnit2.PatternHolder pattern : patterns) {
            items.add(new PatternItem(pattern));
        }

        return items;
    }

    private void updateItems(final List items) throws Exception {
        replaceItems(items);
    }

    public static final class PatternItem extends BasePatternAdapter.PatternItem {
        PatternItem(final SkuUnit2.PatternHolder pattern) {
            super(pattern);
        }

        /**
         * Items of this adapter always report that they cannot be selected.
         */
        public boolean isSelectable() {
            return false;
        }
    }

    static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder {
        PatternViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * The declaration order fixes the view type values: NONE is 0 and PATTERN is 1. Reordering
     * these constants would change which layout each position gets.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail_face_contour_none, parent, false);
                return new PatternViewHolder(view);
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail_face_contour, parent, false);
                return new PatternViewHolder(view);
            }
        }
    }
}
