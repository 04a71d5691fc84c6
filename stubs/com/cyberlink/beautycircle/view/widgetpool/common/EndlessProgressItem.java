/* Stand-in for the maker's social-network library: the "loading more" row at the end of a
 * FlexibleAdapter list. */
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

public class EndlessProgressItem extends AbstractFlexibleItem<FlexibleViewHolder> {

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    /** A framework one-line row; the text says more is loading. */
    @Override
    public int getLayoutRes() {
        return android.R.layout.simple_list_item_1;
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new FlexibleViewHolder(view, adapter) {
        };
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, FlexibleViewHolder holder, int position, List<Object> payloads) {
        View text = holder.itemView.findViewById(android.R.id.text1);
        if (text instanceof TextView) {
            ((TextView) text).setText("\u2026");
        }
    }
}
