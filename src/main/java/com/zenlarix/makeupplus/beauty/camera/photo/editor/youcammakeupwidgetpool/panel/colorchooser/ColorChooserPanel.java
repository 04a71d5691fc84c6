/*
 * Drives a row of color swatch views found under one root view, plus optional arrow markers, all
 * set up once through Builder. The constructor makes one ColorItem per swatch id and finds one
 * view per arrow id, then hides the arrows. After that, setColors or setLabels fill the swatches,
 * select and deselectAll toggle each swatch view's activated flag, and showArrow marks one
 * position. Selection lives only in those activated flags, so getSelectedIndex reads it back from
 * the views. A tap clears every selection and arrow before the listener runs, so the listener must
 * call select or showArrow for the new choice.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import w.RoundedColorView;
import w.StrokeTextView;

public final class ColorChooserPanel {
    /**
     * Default swatch view ids, paired by position with ARROW_IDS. A swatch's position in the id
     * list is the index used by the listener, select and setColors.
     */
    public static final List<Integer> CHOOSER_IDS = ImmutableList.of(
            R.id.colorChooser1,
            R.id.colorChooser2,
            R.id.colorChooser3,
            R.id.colorChooser4,
            R.id.colorChooser5
    );

    public static final List<Integer> ARROW_IDS = ImmutableList.of(
            R.id.colorArrow1,
            R.id.colorArrow2,
            R.id.colorArrow3,
            R.id.colorArrow4,
            R.id.colorArrow5
    );

    private final View rootView;

    private final int textFillColor;

    private final int textStrokeColor;

    private final Drawable normalDrawable;

    private final Drawable activeDrawable;

    private final BitmapTransformation transformation;

    /** Drawn over each swatch; null for none. */
    private final Drawable shineDrawable;

    /** Filled with the swatch color under the shine when the color layer is on; null for none. */
    private final Drawable colorDrawable;

    /**
     * Laid over every swatch above the shine, and the same instances go into every swatch's layer
     * stack. The list is empty unless the builder set some.
     */
    private final List<Drawable> maskDrawables;

    /**
     * One entry per id in the builder's color id list, in that order; the list cannot change after
     * construction.
     */
    private final List<ColorItem> colorItems;

    /**
     * Views for the arrow ids, in order. The list is empty when the builder's arrow id list is
     * empty, which makes showArrow do nothing.
     */
    private final List<View> arrowViews;

    private ColorChooserPanel(final Builder builder) {
        rootView = builder.view;
        textFillColor = builder.textFillColor;
        textStrokeColor = builder.textStrokeColor;
        normalDrawable = builder.normalDrawable;
        activeDrawable = builder.activeDrawable;
        transformation = builder.transformation;
        shineDrawable = builder.shineDrawable;
        // The color drawable is dropped unless the color layer was enabled, so calling
        // setColorDrawable alone adds no layer.
        colorDrawable = builder.colorLayerEnabled ? builder.colorDrawable : null;
        maskDrawables = builder.maskDrawables;

        colorItems = createItems(builder);
        arrowViews = findViews(builder.arrowIds);

        // Arrows start invisible, so none shows until showArrow is called.
        hideArrows();
    }

    private List<ColorItem> createItems(final Builder builder) {
        final List<ColorItem> items = new ArrayList<>();

        // Each item's index is its position in the id list, so the swatch for the third id reports
        // index 2. ColorItem looks up its children in the view found here, so every id must
        // resolve under the root view.
        for (int index = 0; index < builder.colorIds.size(); index++) {
            final int id = builder.colorIds.get(index);
            final View view = this.rootView.findViewById(id);
            final ColorItem colorItem = createItem(view, index, builder);
            items.add(colorItem);
        }

        return Collections.unmodifiableList(items);
    }

    private ColorItem createItem(final View view, final int index, final Builder builder) {
        final ColorItem colorItem;

        // Without a listener the swatch gets no click handler, so taps neither clear the selection
        // nor hide the arrows.
        if (builder.listener != null) {
            final View.OnClickListener listener = createClickListener(index, builder.listener);
            colorItem = new ColorItem(view, listener);
        } else {
            colorItem = new ColorItem(view, null);
        }

        // Labels count from 1: the item at index 0 shows "1" and the item at index 4 shows "5".
        if (builder.showLabels) {
            colorItem.setLabelFillColor(textFillColor);
            colorItem.setLabelStrokeColor(textStrokeColor);
            colorItem.setLabel(String.valueOf(index + 1));
            colorItem.setLabelHeightRatio(builder.labelHeightRatio);
        }

        if (builder.transformation != null) {
            colorItem.setTransformation(builder.transformation);
        }

        // Alpha only reaches the swatch's color view, and only after enableAlpha was called;
        // setAlpha on its own has no effect.
        if (builder.alphaEnabled) {
            colorItem.setAlpha(builder.alpha);
        }

        return colorItem;
    }

    private View.OnClickListener createClickListener(final int index, final ColorSelectListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag is read before deselectAll clears it. This tells the listener whether
                // the tapped swatch was already selected, for example true on a second tap of the
                // same swatch.
                final boolean activated = v.isActivated();

                deselectAll();
                hideArrows();

                // The tapped swatch is left deselected here, so the listener has to call select to
                // mark it.
                listener.onSelected(index, activated);
            }
        };
    }

    private List<View> findViews(final Iterable<Integer> ids) {
        final List<View> views = new ArrayList<>();

        for (final int id : ids) {
            final View view = this.rootView.findViewById(id);
            views.add(view);
        }

        return Collections.unmodifiableList(views);
    }

    /**
     * Null or empty input returns early and leaves every swatch as it was, including its
     * visibility. Otherwise swatch i takes color i and any extra swatches are hidden: with five
     * swatches and three colors, swatches 3 and 4 go GONE. Colors past the swatch count are
     * ignored.
     */
    public void setColors(final List<YMKPrimitiveData.ColorValue> colors) {
        if (colors == null || colors.isEmpty()) {

            return;
        }

        for (int i = 0; i < colorItems.size(); i++) {
            final ColorItem colorItem = colorItems.get(i);

            if (i < colors.size()) {
                final YMKPrimitiveData.ColorValue colorValue = colors.get(i);

                colorItem.show();
                colorItem.setFillColor(colorValue.getColor());
                // Mixture colors get the active drawable as their base layer; other colors get the
                // normal one.
                colorItem.setImage(layered(pickDrawable(colorValue.isMixture()), colorValue.getColor()));
            } else {
                colorItem.hide();
            }
        }
    }

    /**
     * urls must not be null. An empty URL within range neither shows nor hides its swatch, so that
     * swatch keeps its previous visibility and image. Swatches past the end of the list are
     * hidden.
     */
    public void setLabels(final Context context, final List<String> urls) {
        for (int i = 0; i < colorItems.size(); i++) {
            final ColorItem colorItem = colorItems.get(i);

            if (i < urls.size()) {
                final String url = urls.get(i);

                if (!TextUtils.isEmpty(url)) {
                    colorItem.show();
                    colorItem.loadImage(context, url);
                }
            } else {
                colorItem.hide();
            }
        }
    }

    /**
     * Every swatch is cleared first, so at most one is selected through this path. index must be
     * below the swatch count, or List.get throws.
     */
    public void select(final int index) {
        deselectAll();

        final ColorItem item = colorItems.get(index);
        item.setSelected(true);
    }

    /**
     * Returns the index of the first activated swatch, or -1 when none is activated.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < colorItems.size(); i++) {
            final ColorItem colorItem = colorItems.get(i);

            if (colorItem.isSelected()) {
                return i;
            }
        }

        return -1;
    }

    private Drawable pickDrawable(final boolean mixture) {
        return mixture ? activeDrawable : normalDrawable;
    }

    /**
     * The swatch image: the given drawable, then the color layer filled with the color, the shine
     * and the masks over it, bottom to top. Without any of these it is the given drawable itself.
     */
    private Drawable layered(final Drawable image, final int color) {
        final List<Drawable> layers = new ArrayList<>();
        if (image != null) {
            layers.add(image);
        }
        if (colorDrawable != null) {
            final Drawable.ConstantState state = colorDrawable.getConstantState();
            // A copy made from the constant state is mutated, so the color filter applied next
            // stays on this swatch's drawable instead of the builder's template. A drawable
            // without a constant state is mutated in place.
            final Drawable fill = (state != null ? state.newDrawable() : colorDrawable).mutate();
            // SRC_IN keeps the drawable's shape and alpha and paints it entirely in the swatch
            // color.
            fill.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            layers.add(fill);
        }
        if (shineDrawable != null) {
            layers.add(shineDrawable);
        }
        layers.addAll(maskDrawables);
        // True when no fill, shine or mask was added. The base drawable is then returned
        // unwrapped, or null if there was none, instead of a one-layer or empty LayerDrawable.
        if (layers.size() == (image != null ? 1 : 0)) {
            return image;
        }
        return new LayerDrawable(layers.toArray(new Drawable[0]));
    }

    /**
     * Every arrow is hidden first, so at most one shows. When arrows exist, index must be below
     * the arrow count.
     */
    public void showArrow(final int index) {
        hideArrows();

        if (arrowViews.isEmpty()) {
            return;
        }

        final View arrow = arrowViews.get(index);
        arrow.setVisibility(View.VISIBLE);
    }

    public void reset() {
        deselectAll();
        hideArrows();
    }

    public void deselectAll() {
        for (final ColorItem item : colorItems) {
            item.setSelected(false);
        }
    }

    private void hideArrows() {
        for (final View view : arrowViews) {
            // INVISIBLE keeps the arrows' layout space, unlike the GONE used for hidden swatches,
            // so toggling arrows does not shift the layout.
            view.setVisibility(View.INVISIBLE);
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Wraps one swatch view with its color view, an optional texture image and an optional stroke
     * label. Image and label calls are skipped when those children are absent, but the color view
     * must exist.
     */
    private static final class ColorItem {
        private final View itemView;

        private final RoundedColorView colorView;

        private final RoundedImageView imageView;

        private final StrokeTextView label;

        private BitmapTransformation transformation;

        public ColorItem(final View itemView, final View.OnClickListener onClickListener) {
            this.itemView = itemView;

            if (onClickListener != null) {
                this.itemView.setOnClickListener(onClickListener);
            }

            this.colorView = (RoundedColorView) itemView.findViewById(R.id.colorView);
            this.imageView = (RoundedImageView) itemView.findViewById(R.id.textureImageView);
            this.label = (StrokeTextView) itemView.findViewById(R.id.strokeText);
        }

        public void setSelected(final boolean selected) {
            // Selection is stored only as the view's activated flag; nothing else in the panel
            // records it.
            itemView.setActivated(selected);
        }

        public boolean isSelected() {
            return itemView.isActivated();
        }

        public void show() {
            itemView.setVisibility(View.VISIBLE);
        }

        public void hide() {
            itemView.setVisibility(View.GONE);
        }

        public void setFillColor(final int color) {
            colorView.setColor(color);
        }

        public void setImage(final Drawable drawable) {
            if (imageView != null) {
                imageView.setImageDrawable(drawable);
            }
        }

        public void loadImage(final Context context, final String url) {
            if (imageView != null) {
                // The current drawable is taken as the placeholder before the image is cleared
                // below. The old picture therefore shows while Glide loads and then cross-fades to
                // the new image.
                final RequestOptions placeholder = new RequestOptions().placeholder(imageView.getDrawable());

                if (transformation != null) {
                    placeholder.transform(transformation);
                }

                imageView.setImageBitmap(null);

                Glide.with(context)
                     .load(url)
                     .transition(
                             new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade()
                     )
                     .apply(placeholder)
                     .into(imageView);
            }
        }

        public void setLabelHeightRatio(final float ratio) {
            if (label != null) {
                label.setTextHeightRatio(ratio);
            }
        }

        public void setLabelFillColor(final int color) {
            if (label != null) {
                label.setTextFillColor(color);
            }
        }

        public void setLabelStrokeColor(final int color) {
            if (label != null) {
                label.setTextStrokeColor(color);
            }
        }

        public void setLabel(final String text) {
            if (label != null) {
                label.setText(text);
            }
        }

        /**
         * The transformation is used only by loadImage; drawables passed to setImage are not
         * transformed.
         */
        public void setTransformation(final BitmapTransformation transformation) {
            this.transformation = transformation;
        }

        public void setAlpha(final float alpha) {
            colorView.setAlpha(alpha);
        }
    }

    public interface ColorSelectListener {
        /**
         * index is the swatch position. activated tells whether that swatch was selected before
         * the tap, because the panel clears the selection before calling.
         */
        public void onSelected(final int index, final boolean activated);
    }

    public static final class Builder {
        private final View view;

        private int textFillColor = Color.parseColor("#FF3A3A3A");

        private int textStrokeColor = Color.parseColor("#99FFFFFF");

        private boolean showLabels;

        private Drawable normalDrawable;

        private Drawable activeDrawable;

        /**
         * Defaults to the five shared chooser ids; setColorIds replaces it.
         */
        private List<Integer> colorIds = CHOOSER_IDS;

        private List<Integer> arrowIds = ARROW_IDS;

        /**
         * Passed to each label's text height ratio, but only when labels are enabled.
         */
        private float labelHeightRatio = 0.4f;

        private ColorSelectListener listener;

        private BitmapTransformation transformation;

        private boolean alphaEnabled;

        /**
         * Opacity of the swatch colors, applied only when alpha is enabled.
         */
        private float alpha = 1f;

        private Drawable shineDrawable;

        private boolean colorLayerEnabled;

        private Drawable colorDrawable;

        private List<Drawable> maskDrawables = Collections.emptyList();

        public Builder(final View view) {
            this.view = view;
        }

        public Builder setListener(final ColorSelectListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enableLabels() {
            showLabels = true;
            return this;
        }

        public Builder setNormalDrawable(final Drawable normalDrawable) {
            this.normalDrawable = normalDrawable;
            return this;
        }

        public Builder setActiveDrawable(final Drawable activeDrawable) {
            this.activeDrawable = activeDrawable;
            return this;
        }

        /**
         * Copies the ids into an immutable list, so later changes to the given collection do not
         * reach the panel. Guava's copyOf rejects null elements.
         */
        public Builder setColorIds(final Collection<Integer> colorIds) {
            this.colorIds = ImmutableList.copyOf(colorIds);
            return this;
        }

        public Builder setArrowIds(final Collection<Integer> arrowIds) {
            this.arrowIds = ImmutableList.copyOf(arrowIds);
            return this;
        }

        public Builder setLabelHeightRatio(final float ratio) {
            this.labelHeightRatio = ratio;
            return this;
        }

        public Builder setTransformation(final BitmapTransformation transformation) {
            this.transformation = transformation;
            return this;
        }

        public Builder enableAlpha() {
            alphaEnabled = true;
            return this;
        }

        public Builder setAlpha(final float alpha) {
            this.alpha = alpha;
            return this;
        }

        /** The highlight drawn over every swatch. */
        public Builder setShineDrawable(final Drawable shineDrawable) {
            this.shineDrawable = shineDrawable;
            return this;
        }

        /** Swatches get a layer filled with their color (the color drawable) under the shine. */
        public Builder enableColorLayer() {
            colorLayerEnabled = true;
            return this;
        }

        /**
         * Used only after enableColorLayer; otherwise the constructor discards it.
         */
        public Builder setColorDrawable(final Drawable colorDrawable) {
            this.colorDrawable = colorDrawable;
            return this;
        }

        /** Drawables laid over every swatch on top of the shine, in list order. */
        public Builder setMaskDrawables(final List<Drawable> maskDrawables) {
            // Copied like the id lists, so the given list can change later without affecting the
            // panel.
            this.maskDrawables = ImmutableList.copyOf(maskDrawables);
            return this;
        }

        /**
         * All view lookups happen during construction, so the root view must already contain the
         * swatch and arrow views.
         */
        public ColorChooserPanel build() {
            return new ColorChooserPanel(this);
        }
    }
}
