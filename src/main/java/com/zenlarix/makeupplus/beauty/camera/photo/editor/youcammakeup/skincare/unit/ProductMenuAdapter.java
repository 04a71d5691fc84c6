/*
 * Wraps the given products in ProductItem cards once, at construction; the list does not change
 * after that. The card views are built in code rather than inflated. The expanded flag, fixed for
 * the adapter's life, sets each card's size and whether the "more info" text shows. The selection
 * is kept as a position: setSelection redraws both the old and the new card, and onBindViewHolder
 * marks the card whose position matches. Click handlers read the holder's position at tap time, so
 * the listeners get the card's current place in the list. The score is only stored and handed back
 * through getScore.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The horizontal product menu of the skin diary, the acne camera and the brand listing. Collapsed,
 * each card shows the product's picture and name; expanded, the cards also offer a "more info"
 * button. A tap on a card goes to the item listener, a tap on "more info" to the more-info
 * listener; either may be null.
 */
public class ProductMenuAdapter extends RecyclerView.Adapter<ProductMenuAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnMoreInfoClickListener {
        void onMoreInfoClick(int position);
    }

    /** One card of the menu. */
    public static class ProductItem {
        private final Product product;

        ProductItem(Product product) {
            this.product = product;
        }

        public Product getProduct() {
            return product;
        }
    }

    private final Context context;
    private final List<ProductItem> items = new ArrayList<>();
    private final boolean expanded;
    private final SkinCareDaily.Score score;
    private final OnItemClickListener itemClickListener;
    private final OnMoreInfoClickListener moreInfoClickListener;
    /**
     * NO_POSITION means nothing is selected; getSelectedItem then returns null because getItem
     * rejects -1.
     */
    private int selection = RecyclerView.NO_POSITION;

    public ProductMenuAdapter(Context context, List<Product> products, boolean expanded, SkinCareDaily.Score score,
                              OnItemClickListener itemClickListener, OnMoreInfoClickListener moreInfoClickListener) {
        this.context = context;
        // A null list gives an empty menu; the products are copied into items, so later changes to
        // the caller's list do not show here.
        for (Product product : products != null ? products : Collections.<Product>emptyList()) {
            items.add(new ProductItem(product));
        }
        this.expanded = expanded;
        this.score = score;
        this.itemClickListener = itemClickListener;
        this.moreInfoClickListener = moreInfoClickListener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public SkinCareDaily.Score getScore() {
        return score;
    }

    /** Selects the card at the position; the selected card is drawn selected. */
    public void setSelection(int position) {
        int previous = selection;
        selection = position;
        // The old card is redrawn so it loses its selected look, and NO_POSITION is never passed
        // to notifyItemChanged.
        if (previous != RecyclerView.NO_POSITION) {
            notifyItemChanged(previous);
        }
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    /** The selected card, or null when none is selected. */
    public ProductItem getSelectedItem() {
        return getItem(selection);
    }

    /** The card at the position, or null outside the list. */
    public ProductItem getItem(int position) {
        // The bounds check also covers NO_POSITION (-1), so callers may pass the selection without
        // testing it first.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored: every holder is built from the adapter-wide expanded flag.
        return new ViewHolder(context, expanded);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Product product = items.get(position).getProduct();
        // Holders are reused, so a null name is set to "" to clear the text of the product bound
        // before.
        holder.name.setText(product.getName() != null ? product.getName() : "");
        if (!TextUtils.isEmpty(product.getImageUrl())) {
            Glide.with(context).load(product.getImageUrl()).into(holder.image);
        } else {
            // Clearing the Glide request stops an earlier load from filling this reused holder
            // with another product's picture.
            Glide.with(context).clear(holder.image);
            holder.image.setImageDrawable(null);
        }
        // The selected state lets the card's drawables show the selection.
        holder.itemView.setSelected(position == selection);
        holder.itemView.setOnClickListener(v -> {
            // Read at tap time rather than taken from the bound position, so a card that has moved
            // since binding reports where it is now; NO_POSITION, while the item is being removed,
            // is ignored.
            int adapterPosition = holder.getAdapterPosition();
            if (itemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(adapterPosition);
            }
        });
        // Set even on collapsed cards, where moreInfo is GONE and so cannot be tapped.
        holder.moreInfo.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (moreInfoClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                moreInfoClickListener.onMoreInfoClick(adapterPosition);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView moreInfo;

        ViewHolder(Context context, boolean expanded) {
            super(new LinearLayout(context));
            LinearLayout card = (LinearLayout) itemView;
            int padding = dp(context, 8);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(padding, padding, padding, padding);
            // Cards are 160 dp wide when expanded and 96 dp when collapsed, with a height that
            // wraps their content.
            card.setLayoutParams(new RecyclerView.LayoutParams(dp(context, expanded ? 160 : 96), ViewGroup.LayoutParams.WRAP_CONTENT));

            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A square picture, 120 dp expanded or 72 dp collapsed, with the image fitted inside
            // it.
            int imageSize = dp(context, expanded ? 120 : 72);
            card.addView(image, new LinearLayout.LayoutParams(imageSize, imageSize));

            name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            // Long names are cut to two lines and end with an ellipsis.
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            moreInfo = new TextView(context);
            moreInfo.setGravity(Gravity.CENTER);
            moreInfo.setText(R.string.details_product);
            moreInfo.setPadding(0, padding, 0, 0);
            moreInfo.setVisibility(expanded ? View.VISIBLE : View.GONE);
            card.addView(moreInfo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private static int dp(Context context, int value) {
            // Dips to pixels, truncated: at a density of 2.75, 8 dp is 22 px and 96 dp is 264 px.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
        }
    }
}
