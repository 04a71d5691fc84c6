/*
 * Fragment-backed RecyclerView adapter listing face-contour patterns with a single view type.
 * setPatterns wraps each pattern holder in a PatternItem and replaces the whole list. On each
 * bind, the item's trigger is passed to its view holder after the base binding has run.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultFragmentAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContourPatternAdapter extends DefaultFragmentAdapter<BasePatternAdapter.PatternItem, BasePatternAdapter.PatternViewHolder>
{

    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(SkuUnit2.PatternHolder patternHolder)
    {
        // Returns null, so no default item is built from a pattern holder.
        return null;
    }

    /**
     * Single constant; its ordinal is what both getItemLayout and getItemViewType return.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<BasePatternAdapter.PatternViewHolder>
    {
        PATTERN
                {
                    @Override
                    public BasePatternAdapter.PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return new BasePatternAdapter.PatternViewHolder(inflater.inflate(R.layout.item_contour_pattern, parent, false));
                    }
                },

        ;

    }


    ContourPatternAdapter(Fragment fragment, RecyclerView listView)
    {

        super(fragment, listView, Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getItemLayout()
    {
        // Returns a view-type ordinal, not a layout resource id; the row layout itself is inflated
        // by the PATTERN factory.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position)
    {
        return ViewType.PATTERN.ordinal();
    }

    public final void setPatterns(Iterable<SkuUnit2.PatternHolder> patternHolders)
    {
        // Items are built in iteration order and swapped in with one replaceItems call; an empty
        // iterable yields an empty list.
        final List<BasePatternAdapter.PatternItem> items = new ArrayList<>();
        for (SkuUnit2.PatternHolder holder : patternHolders)
        {
            items.add(new BasePatternAdapter.PatternItem(holder));
        }
        replaceItems(items);
    }

    @Override
    public void onBindViewHolder(BasePatternAdapter.PatternViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        final BasePatternAdapter.PatternItem item = getItemAt(position);
        // Runs after the base bind, so the trigger is set on top of whatever the base binding
        // configured for this position.
        holder.setTrigger(item.getTrigger());
    }
}
