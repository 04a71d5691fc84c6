/* Stand-in for the maker's social-network library: base RecyclerView view holder. */
package com.cyberlink.beautycircle.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
