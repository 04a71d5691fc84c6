/*
 * Binds the face-contour tool area: a ViewFlipper whose child 0 shows a SKU thumbnail, name and
 * brand number, and whose children 1 and 2 hold one- and two-color palettes, plus two more
 * two-color palettes shown outside the flipper. The constructor finds all views through the panel
 * and builds every palette up front. bindSku switches to child 0. bindPalettes picks the child
 * from the color count and pushes the colors to the matching flipper palette and to both extra
 * palettes. The panel is held weakly, and subclasses decide what a click on the brand palette
 * does.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

abstract class FaceContourToolView {
    /**
     * Index i gives the alpha for the flipper palette with i + 1 colors. Index 1 is also used for
     * both two-color brand palettes.
     */
    private static final List<Float> ALPHA_STEPS = ImmutableList.of(0.4F, 0.4F, 0.6F, 0.7F, 0.8F);
    private final String featureType = BeautyMode.FACE_CONTOUR.getFeatureType().toString();
    /**
     * The panel is held weakly so this view does not keep it alive. showShimmer checks for a
     * cleared reference before using it.
     */
    private final WeakReference<EditingSessionPanel> panelRef;
    private final ActivityImageLoader imageLoader;
    private final ViewFlipper flipper;
    private final ImageView paletteImage;
    private final TextView paletteText;
    private final View brandIndicator;
    private final TextView brandNumberText;
    /**
     * Index 0 is the one-color palette (flipper child 1) and index 1 is the two-color palette
     * (flipper child 2), so a count of n colors maps to index n - 1.
     */
    private final List<ColorChooserPanel> palettes;
    private final ColorChooserPanel perfectBrandPalette;
    private final View shimmerAnimation;
    private final View perfectBrandPaletteWithSkuView;
    private final ColorChooserPanel perfectBrandPaletteWithSku;
    private final View toolViewImage;

    FaceContourToolView(final FaceContourPanel panel) {
        panelRef = new WeakReference<>(panel);
        imageLoader = ActivityImageLoader.getInstance(ObjectUtils.requireNonNull(panel.getActivity()));
        flipper = (ViewFlipper) panel.findView(R.id.customToolView);
        paletteImage = flipper.findViewById(R.id.palette_image);
        paletteText = flipper.findViewById(R.id.palette_text);
        brandIndicator = flipper.findViewById(R.id.brandNumberIndicator);
        brandNumberText = flipper.findViewById(R.id.brandNumberIndicatorText);
        // One indicator drawable instance is shared by all four palettes.
        final Drawable selectedIndicatorDrawable = panel.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        final ImmutableList.Builder<ColorChooserPanel> builder = ImmutableList.builder();
        // Flipper children 1 and 2 hold the palettes for one and two colors.
        for (int i = 0; i < 2; i++) {
            // For i = 0, size is 1: child 1 gets one chooser id and alpha 0.4. For i = 1, size is
            // 2: child 2 gets two chooser ids and alpha 0.4.
            final int size = i + 1;
            final View view = flipper.getChildAt(size);
            builder.add(new ColorChooserPanel.Builder(view)
                    .setColorIds(ColorChooserPanel.CHOOSER_IDS.subList(0, size))
                    .setArrowIds(Collections.emptyList())
                    .enableAlpha()
                    .setAlpha(ALPHA_STEPS.get(i))
                    .setActiveDrawable(selectedIndicatorDrawable)
                    .build());
        }

        palettes = builder.build();
        final View brandPalette = panel.findView(R.id.perfectBrandPalette);
        // The brand palette always has two swatches, whatever number of colors is bound later.
        perfectBrandPalette = new ColorChooserPanel.Builder(brandPalette)
                .setColorIds(ColorChooserPanel.CHOOSER_IDS.subList(0, 2))
                .setArrowIds(Collections.emptyList())
                .enableAlpha()
                .setAlpha(ALPHA_STEPS.get(1))
                .setActiveDrawable(selectedIndicatorDrawable)
                .build();
        // A click on the brand palette is left to the subclass's onPaletteClick.
        brandPalette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onPaletteClick();
            }
        });

        perfectBrandPaletteWithSkuView = panel.findView(R.id.perfectBrandPaletteWithSku);
        perfectBrandPaletteWithSku = new ColorChooserPanel.Builder(perfectBrandPaletteWithSkuView)
                .setColorIds(ColorChooserPanel.CHOOSER_IDS.subList(0, 2))
                .setArrowIds(Collections.emptyList())
                .enableAlpha()
                .setAlpha(ALPHA_STEPS.get(1))
                .setActiveDrawable(selectedIndicatorDrawable)
                .build();
        toolViewImage = panel.findView(R.id.toolViewImage);
        // The shimmer view sits inside the brand palette and stays hidden until showShimmer makes
        // it visible.
        shimmerAnimation = brandPalette.findViewById(R.id.shimmer_animation);
        shimmerAnimation.setVisibility(View.INVISIBLE);
    }

    final void bindSku(final SkuUnit2 sku) {
        // Child 0 is shown so the thumbnail and name are visible, even if an earlier bindPalettes
        // had switched to a palette child.
        flipper.setDisplayedChild(0);
        final SkuMetadata skuMetadata = sku.getSku();
        final String skuId = skuMetadata.getSkuId();
        // The SKU's subtype (contour, highlight or both), "" when it has none.
        final String subType = skuMetadata.getSubType();

        String thumbUrl = SkuManager2.getInstance().getThumbnailPath(
                skuId,
                subType,
                SkuUnit2.isSkuWhiteListed(skuId));
        // TextUtils.isEmpty is true for both null and "", so either result from the primary lookup
        // leads to the fallback path.
        if (TextUtils.isEmpty(thumbUrl)) {
            thumbUrl = SkuManager2.getInstance().getFallbackThumbnailPath(
                    skuId,
                    subType,
                    SkuUnit2.isSkuWhiteListed(skuId));
        }

        imageLoader.display(thumbUrl, paletteImage);
        // The image is made visible again because bindPalettes hides it with GONE when the color
        // count is out of range.
        paletteImage.setVisibility(View.VISIBLE);
        setTextOrHide(paletteText, SkuManager2.getInstance().getSkuName(skuId, null, SkuUnit2.isSkuWhiteListed(skuId)));
        bindBrandNumber(sku);
    }

    final void bindBrandNumber(final SkuUnit2 sku) {
        // INVISIBLE rather than GONE keeps the space for the indicator, so the surrounding layout
        // does not shift.
        if (sku.isBrandNumberShown()) {
            brandNumberText.setVisibility(View.VISIBLE);
            brandIndicator.setVisibility(View.VISIBLE);
            brandNumberText.setText(String.valueOf(sku.getBrandNumber()));
        } else {
            brandNumberText.setVisibility(View.INVISIBLE);
            brandIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With 0 colors or more than 2, it falls back to child 0, removes the thumbnail and hides the
     * name. With 2 colors, it shows child 2, fills palettes.get(1), and sets the same two colors
     * on both brand palettes.
     */
    final void bindPalettes(final List<YMKPrimitiveData.ColorValue> colorValues) {
        final int numColorValues = colorValues.size();
        if (colorValues.isEmpty() || numColorValues > 2) {
            paletteImage.setVisibility(View.GONE);
            flipper.setDisplayedChild(0);
            setTextOrHide(paletteText, "");
        } else {
            flipper.setDisplayedChild(numColorValues);
            palettes.get(numColorValues - 1).setColors(colorValues);
            perfectBrandPalette.setColors(colorValues);
            perfectBrandPaletteWithSku.setColors(colorValues);
        }
    }

    private static void setTextOrHide(final TextView textView, final CharSequence text) {
        // The view is hidden for null or empty text, but the text is still assigned so old content
        // does not remain.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
        textView.setText(text);
    }

    /**
     * The two views swap: true shows the SKU palette and hides the tool image, false does the
     * reverse.
     */
    final void setShowImage(final boolean showImage) {
        perfectBrandPaletteWithSkuView.setVisibility(showImage ? View.VISIBLE : View.INVISIBLE);
        toolViewImage.setVisibility(showImage ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Called when the brand palette is clicked.
     */
    abstract void onPaletteClick();

    /**
     * Does nothing if the panel has been collected. Otherwise it reveals the shimmer view and
     * starts a new pulse animation on it each time it is called.
     */
    final void showShimmer() {
        final EditingSessionPanel panel = panelRef.get();
        if (panel == null) {
            return;
        }
        shimmerAnimation.setVisibility(View.VISIBLE);
        new SkuPanel.PulseAnimator(shimmerAnimation, PermissionChecker.from(panel)).start();
    }
}
