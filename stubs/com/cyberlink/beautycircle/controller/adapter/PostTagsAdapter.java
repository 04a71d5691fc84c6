/* Stand-in for the maker's social-network library: adapters of post tags. */
package com.cyberlink.beautycircle.controller.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only a nested RecyclerView adapter that shows each tag as a padded "#tag" text view; a
 * null tag list is treated as empty.
 */
public final class PostTagsAdapter {
    private PostTagsAdapter() {
    }

    /** Shows the tags as a row of "#tag" texts. */
    public static class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final List<String> tags;

        public TagAdapter(Context context, List<String> tags) {
            this.context = context;
            this.tags = tags != null ? tags : new ArrayList<String>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(context);
            view.setPadding(16, 8, 16, 8);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("#" + tags.get(position));
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }
    }
}
