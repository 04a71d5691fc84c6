/*
 * Supplies the rows of the live face contour or highlight palette list in consultation mode. The
 * subType fixed at construction only decides which feature the default row's spoken description
 * names. Binding matches the eye shadow list: the base bind comes first, then selection, then a
 * luxury background swap on PALETTE rows that PALETTE creation makes undoable through saved tags.
 * queryTextures collects pattern textures for the selected palette and turns each into a
 * PatternHolder. If none are found, it returns the SKU's own patterns, and it returns an empty
 * list when nothing is selected.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AccessibilityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LiveFaceContourPaletteAdapter extends FaceContourPaletteAdapter {
    /**
     * Only CONTOUR is checked. Every other value, including null, gives the highlight description.
     */
    private final ItemSubType subType;
    LiveFaceContourPaletteAdapter(Activity activity, ItemSubType subType) {
        super(activity, Arrays.asList(ViewType.values()));
        this.subType = subType;
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        viewHolder.setSelected(isItemSelected(position));
        if (isDefaultPosition(position)) {
            Resources resources = AppContext.getContext().getResources();
            String modeString;
            // For example, an adapter built with CONTOUR announces the contour pattern feature,
            // and one built with HIGHLIGHT announces face highlight.
            if (subType == ItemSubType.CONTOUR) {
                modeString = AccessibilityUtils.getFeatureDescription(SkuBeautyMode.FeatureMode.FACE_CONTOUR_PATTERN);
            } else {
                modeString = AccessibilityUtils.getFeatureDescription(SkuBeautyMode.FeatureMode.FACE_HIGHLIGHT);
            }
            viewHolder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off) +
                    modeString +
                    resources.getString(R.string.accessibility_button));
        } else if (viewHolder.getItemViewType() == ViewType.PALETTE.ordinal()) {
            // This cast is reached only for PALETTE rows. The NONE and SUB_PALETTE rows have other
            // view types and skip it.
            FaceContourPaletteAdapter.PaletteItem item = (FaceContourPaletteAdapter.PaletteItem) getItemAt(position);
            // Luxury SKUs swap in a different name background and selection border. Other SKUs get
            // back the backgrounds their layout was inflated with.
            View textBg = viewHolder.itemView.findViewById(R.id.itemName);
            View imageBorder = viewHolder.itemView.findViewById(R.id.itemBorder);
            if (SkuUnit2.isLuxurySku(item.getPalette().getMetadata())) {
                textBg.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                imageBorder.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            } else {
                // A recycled holder may carry luxury drawables from an earlier bind. The tags
                // saved in PALETTE.createViewHolder bring back its original look.
                textBg.setBackground((Drawable) textBg.getTag(R.id.itemName));
                imageBorder.setBackground((Drawable) imageBorder.getTag(R.id.itemBorder));
            }
        }
    }

    @Override
    public List<SkuUnit2.PatternHolder> queryTextures(SkuUnit2 skuUnit) {
        int color = getSelectedPosition();
        // With no selection (-1), the result is an empty list, not the SKU's default patterns.
        if (color == -1) {
            return Collections.emptyList();
        }

        List<SkuUnit2.PatternHolder> patternHolders = new ArrayList<>();
        // The pattern position is HIGHLIGHT when the SKU lists a highlight subtype and CONTOUR
        // otherwise. The combined contour-and-highlight position is always requested alongside it.
        int patternId = skuUnit.getSubTypes().contains(ItemSubType.HIGHLIGHT)? TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
        int adjustId = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
        List<Integer> imageTypeList = Arrays.asList(patternId, adjustId);
        // The lookup uses the selected item's product GUID, read from palette data expected to be
        // a ProductDataItem, together with its palette GUID.
        List<String> textures = (List<String>) PanelDataCenter.getPatternTextures(
                ((YMKPrimitiveData.ProductDataItem) ((FaceContourPaletteAdapter.PaletteItem) getItemAt(color)).getPalette().getData()).getGuid(),
                ((FaceContourPaletteAdapter.PaletteItem) getItemAt(color)).getPalette().getPaletteGuid(), imageTypeList, null);

        if (!CollectionUtils.isEmpty(textures)) {
            for (String name : textures) {
                // Every holder takes the SKU from skuUnit and one texture name. For example, two
                // names found for the selected palette yield two holders.
                patternHolders.add(new SkuUnit2.PatternHolder(skuUnit.getSku(), name));
            }
        }
        // If the lookup returned null or no names, the SKU's own patterns are returned instead.
        return patternHolders.isEmpty() ? skuUnit.getPatterns() : patternHolders;
    }


    /**
     * Constants are matched by ordinal, so their order here must agree with getItemViewType in the
     * base adapter and with the PALETTE check in onBindViewHolder.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<FaceContourPaletteAdapter.PaletteViewHolder> {

        NONE {
            @Override
            public FaceContourPaletteAdapter.PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new FaceContourPaletteAdapter.PaletteViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        PALETTE {
            @Override
            public FaceContourPaletteAdapter.PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_template_live_contour_accessibility : R.layout.item_template_live_contour, parent, false);
                View textBg = view.findViewById(R.id.itemName);
                View imageBorder = view.findViewById(R.id.itemBorder);
                textBg.setTag(R.id.itemName, textBg.getBackground());
                imageBorder.setTag(R.id.itemBorder, imageBorder.getBackground());
                // The holder gets true only when brand setup is off.
                return new FaceContourPaletteAdapter.PaletteViewHolder(view, !ConsultationModeUnit.isBrandSetupEnabled());
            }
        },
        /**
         * No original backgrounds are saved here, because sub-palette rows never reach the luxury
         * swap in onBindViewHolder.
         */
        SUB_PALETTE {
            @Override
            public FaceContourPaletteAdapter.PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_template_face_contour_sub_palette_accessibility : R.layout.item_template_face_contour_sub_palette, parent, false);
                return new FaceContourPaletteAdapter.PaletteViewHolder(view);
            }
        };
    }
}
