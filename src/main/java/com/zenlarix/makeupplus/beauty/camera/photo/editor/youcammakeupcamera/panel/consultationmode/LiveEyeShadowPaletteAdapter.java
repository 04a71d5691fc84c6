/*
 * Supplies the rows of the live eye shadow palette list in consultation mode, with each row type
 * built by a factory in ViewType. The constructor hands every ViewType constant to the base
 * adapter, and binding compares view types against those ordinals. When brand setup is enabled,
 * every factory inflates the accessibility variant of its layout. Binding runs the base bind, then
 * sets selection. The default entry gets a spoken description, and PALETTE rows switch backgrounds
 * by luxury status. PALETTE creation saves each original background as a view tag, and binding
 * reads that tag back to undo a luxury swap.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AccessibilityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import com.pf.common.AppContext;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.Arrays;

public class LiveEyeShadowPaletteAdapter extends EyeShadowPaletteAdapter {
    /**
     * The constants go to the base in declaration order, and the bind compares against
     * PALETTE.ordinal(). Reordering or inserting constants therefore changes which row takes the
     * luxury branch.
     */
    LiveEyeShadowPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        // Selection is applied after the base bind, from isItemSelected for this exact position.
        viewHolder.setSelected(isItemSelected(position));
        // The default position is the entry that turns the feature off. Its description joins the
        // turn-off text, the eye shadow feature name and the button word, with no separators added
        // here.
        if (isDefaultPosition(position)) {
            Resources resources = AppContext.getContext().getResources();
            viewHolder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off) +
                    AccessibilityUtils.getFeatureDescription(SkuBeautyMode.FeatureMode.EYE_SHADOW) +
                    resources.getString(R.string.accessibility_button));
        } else if (viewHolder.getItemViewType() == ViewType.PALETTE.ordinal()) {
            // This cast is reached only for PALETTE rows. Sub-palette rows are built as
            // SubPaletteViewHolder and never enter this branch.
            EyeShadowPaletteAdapter.PaletteItem item = (EyeShadowPaletteAdapter.PaletteItem) getItemAt(position);
            // Luxury SKUs swap in a different name background and selection border. Other SKUs get
            // back the backgrounds their layout was inflated with.
            View textBg = viewHolder.itemView.findViewById(R.id.itemName);
            View imageBorder = viewHolder.itemView.findViewById(R.id.itemBorder);
            if (SkuUnit2.isLuxurySku(item.getPalette().getMetadata())) {
                textBg.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                imageBorder.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            } else {
                // A recycled holder may carry luxury drawables from an earlier bind. The tags
                // saved when the holder was created bring back its original look.
                textBg.setBackground((Drawable) textBg.getTag(R.id.itemName));
                imageBorder.setBackground((Drawable) imageBorder.getTag(R.id.itemBorder));
            }
        }
    }

    /**
     * Each constant creates the holder for one row type. The brand setup flag is read when a
     * holder is created, not when it is bound.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<EyeShadowPaletteAdapter.PaletteViewHolder> {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PaletteViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The original name background and border drawable are stored under the views' own
                // ids so that onBindViewHolder can restore them later.
                View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_template_live_eye_shadow_accessibility : R.layout.item_template_live_eye_shadow, parent, false);
                View textBg = view.findViewById(R.id.itemName);
                View imageBorder = view.findViewById(R.id.itemBorder);
                textBg.setTag(R.id.itemName, textBg.getBackground());
                imageBorder.setTag(R.id.itemBorder, imageBorder.getBackground());
                // The holder gets true only when brand setup is off.
                return new PaletteViewHolder(view, !ConsultationModeUnit.isBrandSetupEnabled());
            }
        },
        /**
         * The five SUB_PALETTE_COLOR constants differ only in the layout they inflate, whose names
         * count from one to five colors.
         */
        SUB_PALETTE_COLOR_1 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_palette_sku_1_color_cm_accessibility : R.layout.item_palette_sku_1_color_cm, parent, false);
                return new SubPaletteViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_2 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_palette_sku_2_color_cm_accessibility : R.layout.item_palette_sku_2_color_cm, parent, false);
                return new SubPaletteViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_3 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_palette_sku_3_color_cm_accessibility : R.layout.item_palette_sku_3_color_cm, parent, false);
                return new SubPaletteViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_4 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_palette_sku_4_color_cm_accessibility : R.layout.item_palette_sku_4_color_cm, parent, false);
                return new SubPaletteViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_5 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_palette_sku_5_color_cm_accessibility : R.layout.item_palette_sku_5_color_cm, parent, false);
                return new SubPaletteViewHolder(view);
            }
        }
    }
}
