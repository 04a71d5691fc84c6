/*
 * Shows one swatch per entry of a PanelData as a single-layout RecyclerView list. The constructor
 * hands every ViewType factory to ViewHolderFactories and keeps the PanelData. getItemCount and
 * onBindViewHolder both read from that same PanelData, so row i shows data.getColors(i). indexOf
 * maps a mask back to its row through TemplateUtils.findIndex. Each ColorViewHolder draws one to
 * four colors into a MultiColorView.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import widget.MultiColorView;

final class AccessoryColorAdapter extends ViewHolderFactories<AccessoryColorAdapter.ColorViewHolder> {
    private final PanelDataCenter.PanelData data;

    AccessoryColorAdapter(Activity activity, PanelDataCenter.PanelData data) {
        // Every ViewType is registered here; getItemViewType must only return ordinals of these
        // values.
        super(activity, Arrays.asList(ViewType.values()));
        this.data = data;
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        // The base binding runs first; the swatch colors are applied on top of it.
        super.onBindViewHolder(holder, position);
        holder.setColors(data.getColors(position));
    }

    int indexOf(YMKPrimitiveData.Mask mask) {
        // Looks up the position of the given mask within the same PanelData that drives the rows.
        return TemplateUtils.findIndex(data, mask);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets COLOR, so all rows share the one swatch layout.
        return ViewType.COLOR.ordinal();
    }

    public PanelDataCenter.PanelData getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        // The row count comes straight from the PanelData, so it always matches the range of
        // getColors(position) calls.
        return data.getCount();
    }

    public static class ColorViewHolder extends ViewHolderFactories.BaseViewHolder {

        private final MultiColorView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = (MultiColorView) itemView.findViewById(R.id.colorItemColor);
            // The shared swatch layout has a hot icon, which is hidden on every accessory color
            // row.
            itemView.findViewById(R.id.colorItemHotIcon).setVisibility(View.GONE);
        }

        public final void setColors(List<YMKPrimitiveData.ColorValue> colors) {
            // The list size picks the drawing: one color fills the background, two or four go to
            // the matching setColors overload, and three go with a fixed 0.8f argument. Any other
            // size, including an empty list or five colors, leaves a transparent 0x0 background. A
            // null list throws.
            if (colors.size() == 1) {
                YMKPrimitiveData.ColorValue aColor = colors.get(0);
                colorView.setBackgroundColor(aColor.getColor());
            } else if (colors.size() == 2) {
                YMKPrimitiveData.ColorValue aColor = colors.get(0);
                YMKPrimitiveData.ColorValue bColor = colors.get(1);
                colorView.setColors(aColor.getColor(), bColor.getColor());
            } else if (colors.size() == 3) {
                YMKPrimitiveData.ColorValue aColor = colors.get(0);
                YMKPrimitiveData.ColorValue bColor = colors.get(1);
                YMKPrimitiveData.ColorValue cColor = colors.get(2);
                colorView.setColors(aColor.getColor(), bColor.getColor(), cColor.getColor(), 0.8f);
            } else if (colors.size() == 4) {
                YMKPrimitiveData.ColorValue aColor = colors.get(0);
                YMKPrimitiveData.ColorValue bColor = colors.get(1);
                YMKPrimitiveData.ColorValue cColor = colors.get(2);
                YMKPrimitiveData.ColorValue dColor = colors.get(3);
                colorView.setColors(aColor.getColor(), bColor.getColor(), cColor.getColor(), dColor.getColor());
            } else {
                colorView.setBackgroundColor(0x0);
            }
        }
    }

    enum ViewType implements ViewHolderFactories.ViewTypeFactory<AccessoryColorAdapter.ColorViewHolder> {
        COLOR {
            @Override
            public AccessoryColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createColorViewHolder(inflater, parent);
            }

            public AccessoryColorAdapter.ColorViewHolder createColorViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The view is inflated through the parent's context, not the passed inflater.
                // attachToRoot is false because the RecyclerView attaches the row itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new AccessoryColorAdapter.ColorViewHolder(view);
            }

        },
    }
}
