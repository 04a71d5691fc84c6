/*
 * Feeds a RecyclerView with a header row at position 0 followed by one row per recommended look,
 * so every look sits one position after its index in the item list. Row views are built in code by
 * two factory methods, passed to the base class in the same order as the ViewType ordinals that
 * getItemViewType returns. Binding shows a no-results message in the header only when the list is
 * empty, and fills each look row with its similarity text and a Glide-loaded thumbnail. Selection
 * goes through the base class, and selectItem ignores the header.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The result page of the AI beauty advisor: a header row, then the recommended looks, each with
 * its thumbnail and how similar it is in percent. Position 0 is the header; the looks follow from
 * position 1. Without looks the header tells that there are none.
 */
public class AiResultPageAdapter extends ViewHolderFactories<ViewHolderFactories.BaseViewHolder> {

    /**
     * A copy of the caller's list, so later changes to that list do not reach the adapter; index i
     * is shown at adapter position i + 1.
     */
    private final List<ListItem> items;

    public AiResultPageAdapter(@NonNull Activity activity, @NonNull List<ListItem> items) {
        // The factories are listed in the same order as the ViewType ordinals: header first (0),
        // look second (1).
        super(activity, Arrays.asList(AiResultPageAdapter::createHeader, AiResultPageAdapter::createLook));
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still gives a count of 1 and the header
        // can show the no-looks message.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ViewType.HEADER.ordinal() : ViewType.SIMILAR_LOOK.ordinal();
    }

    /**
     * Selects the look at an adapter position (1 for the first look).
     */
    public void selectItem(int position) {
        // Position 0 is the header and is never selected; any other position must also pass the
        // base class check.
        if (position > 0 && isValidPosition(position)) {
            setSelectedPosition(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (position == 0) {
            ((TextView) holder.itemView).setText(items.isEmpty() ? holder.itemView.getContext().getString(R.string.ai_ba_no_look_recommendations_message) : "");
            return;
        }
        // Every non-zero position has the SIMILAR_LOOK type, whose factory builds a
        // LookViewHolder, so this cast holds.
        final LookViewHolder lookHolder = (LookViewHolder) holder;
        // Shift by one for the header: position 1 reads items[0], and position 3 reads items[2].
        final LookData look = items.get(position - 1).getLookData();
        // A similarity of 87 shows as "87%".
        lookHolder.similarity.setText(look.getSimilarity() + "%");
        // Glide is tied to the activity, so the load follows the activity's lifecycle.
        Glide.with(getActivity()).load(look.getThumbnail()).into(lookHolder.thumbnail);
    }

    /**
     * A plain centred TextView spanning the parent's width; onBindViewHolder casts itemView back
     * to TextView.
     */
    private static BaseViewHolder createHeader(android.view.LayoutInflater inflater, ViewGroup parent) {
        final TextView header = new TextView(parent.getContext());
        header.setGravity(Gravity.CENTER);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BaseViewHolder(header);
    }

    /**
     * A vertical row with a full-width, centre-cropped thumbnail above a centred similarity label;
     * both views go to the holder, so binding needs no view lookup.
     */
    private static BaseViewHolder createLook(android.view.LayoutInflater inflater, ViewGroup parent) {
        final LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ImageView thumbnail = new ImageView(parent.getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setAdjustViewBounds(true);
        row.addView(thumbnail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView similarity = new TextView(parent.getContext());
        similarity.setGravity(Gravity.CENTER);
        row.addView(similarity, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new LookViewHolder(row, thumbnail, similarity);
    }

    /**
     * The kinds of rows; the ordinal is the view type.
     */
    public enum ViewType {
        HEADER,
        SIMILAR_LOOK
    }

    /**
     * A row of the list: one recommended look.
     */
    public static class ListItem {
        private final LookData lookData;

        public ListItem(LookData lookData) {
            this.lookData = lookData;
        }

        public LookData getLookData() {
            return lookData;
        }
    }

    /**
     * A recommended look: its id, similarity in percent, thumbnail path or address, and the post
     * that shows it.
     */
    public static class LookData {
        private final String id;
        private final int similarity;
        private final String thumbnail;
        private final String postId;

        public LookData(String id, int similarity, String thumbnail, String postId) {
            this.id = id;
            this.similarity = similarity;
            this.thumbnail = thumbnail;
            this.postId = postId;
        }

        public String getId() {
            return id;
        }

        public int getSimilarity() {
            return similarity;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getPostId() {
            return postId;
        }
    }

    private static final class LookViewHolder extends BaseViewHolder {
        final ImageView thumbnail;
        final TextView similarity;

        LookViewHolder(View itemView, ImageView thumbnail, TextView similarity) {
            super(itemView);
            this.thumbnail = thumbnail;
            this.similarity = similarity;
        }
    }
}
