/*
 * Shows either a palette summary or a row of one to five color swatches inside one ViewFlipper.
 * Child 0 holds the palette image and name, and children 1 to 5 each hold a ColorChooserPanel with
 * that many color slots. The constructor builds one chooser per swatch child up front. update()
 * fills child 0 from a SKU template. showColors() switches to the child whose slot count matches
 * the scheme, or falls back to an empty child 0 when no child fits.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.common.utility.ObjectUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

final class EyeShadowPaletteView {

    /**
     * Label height ratio per chooser, indexed by slot count minus one; the five entries match the
     * five swatch children.
     */
    private static final List<Float> alphas = ImmutableList.of(0.4F, 0.4F, 0.6F, 0.7F, 0.8F);

    private final String featureType = BeautyMode.EYE_SHADOW.getFeatureType().toString();

    private final ActivityImageLoader kernel;

    private final ViewFlipper flipper;
    private final ImageView paletteImage;
    private final TextView paletteText;
    private final List<ColorChooserPanel> colorViews;

    EyeShadowPaletteView(EyeShadowPanel panel) {
        // The image loader is tied to the panel's activity and is used later by update() to load
        // the palette picture.
        kernel = ActivityImageLoader.getInstance(ObjectUtils.wrap(panel.getActivity()));

        flipper = (ViewFlipper) panel.findView(R.id.customToolView);
        paletteImage = (ImageView) flipper.findViewById(R.id.palette_image);
        paletteText = (TextView) flipper.findViewById(R.id.palette_text);

        // inSampleSize 2 decodes the highlight at half width and half height; one drawable is
        // shared by all five choosers.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 2;
        Bitmap arrow = BitmapFactory.decodeResource(panel.getResources(), R.drawable.colorbtn_eyeshadow_color_shine, opts);
        BitmapDrawable activeDrawable = new BitmapDrawable(panel.getResources(), arrow);

        ImmutableList.Builder<ColorChooserPanel> builder = ImmutableList.builder();

        // Child 0 shows the palette image, children 1..5 show one to five colors.
        for (int i = 0; i < 5; ++i) {
            // Child 1 + i gets the first 1 + i chooser ids, so for i = 2 the child at index 3
            // drives three color slots.
            View v = flipper.getChildAt(1 + i);
            ColorChooserPanel cc = new ColorChooserPanel.Builder(v)
                    .setColorIds(ColorChooserPanel.CHOOSER_IDS.subList(0, 1 + i))
                    .setArrowIds(Collections.<Integer>emptyList())
                    .enableLabels()
                    .setLabelHeightRatio(alphas.get(i))
                    .setActiveDrawable(activeDrawable)
                    .build();
            builder.add(cc);
        }

        colorViews = builder.build();
    }

    public final void update(SkuUnit2 template) {
        // Child 0 is always shown first, whatever swatch child was visible before.
        flipper.setDisplayedChild(0);

        SkuMetadata metadata = template.getSku();

        String displayName = SkuManager2.getInstance().getSkuName(metadata.getGuid(), null, SkuUnit2.isSkuWhiteListed(metadata.getGuid()));
        String skuGuid = metadata.getGuid();
        String colorName = template.getPalette().getId();
        if (TextUtils.isEmpty(colorName)) {
            colorName = findFirstColorName(template);
        }
        final String path_to_image =
                SkuManager2.getInstance().getPaletteImage(skuGuid, SkuUnit2.isSkuWhiteListed(skuGuid));
        // When the SKU has no palette image path, its thumbnail path is loaded instead.
        final String path_to_thumbnail = TextUtils.isEmpty(path_to_image) ? SkuManager.getInstance().getSkuThumbnail(skuGuid, SkuUnit2.isSkuWhiteListed(skuGuid)) : path_to_image;

        kernel.display(path_to_thumbnail, paletteImage);

        // An empty or null name makes the label INVISIBLE.
        setTextOrHide(paletteText, displayName);
    }

    /**
     * Returns the id of the first palette whose id is non-empty, or an empty string when none has
     * one.
     */
    private String findFirstColorName(SkuUnit2 template) {
        for (SkuUnit2.PaletteHolder palette : template.getPalettes()) {
            if (!TextUtils.isEmpty(palette.getId())) {
                return palette.getId();
            }
        }
        return "";
    }

    public final void showColors(List<YMKPrimitiveData.ColorValue> scheme) {
        final int size = scheme.size();

        // No child exists for zero colors or more than five, so child 0 is shown with the image
        // cleared and the label hidden.
        if (scheme.isEmpty() || (size > 5)) {
            flipper.setDisplayedChild(0);
            paletteImage.setImageDrawable(null);
            setTextOrHide(paletteText, "");
            return;
        }

        // The child index equals the color count because child 0 is the image; for three colors,
        // child 3 is shown and colorViews index 2 gets the scheme.
        flipper.setDisplayedChild(size);

        colorViews.get(-1 + size).setColors(scheme);
    }

    private static void setTextOrHide(TextView textView, CharSequence text) {
        // INVISIBLE rather than GONE keeps the label's layout space when the text is empty.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
        textView.setText(text);
    }
}
