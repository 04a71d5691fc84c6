/*
 * Supplies the rows of the live eyelash list in consultation mode. Each palette holder is wrapped
 * as a ColorItem, and rows use NONE at the default position and COLOR everywhere else. Binding
 * runs the base bind, then fills in the row. It resolves the row color through getPanelData, which
 * reads palette ids from the database and asks PanelDataCenter for the first one. It also sets the
 * name, hides the name when it is empty, marks selection by position, and gives the default row a
 * spoken description. Every layout choice switches to its accessibility variant when brand setup
 * is enabled.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

public class LiveEyelashesPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, LiveEyelashesPaletteAdapter.EyelashViewHolder> {
    LiveEyelashesPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(EyelashViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        ColorListAdapter.ColorItem item = (ColorListAdapter.ColorItem) getItemAt(position);
        // The color is looked up again on every bind, a database query followed by a
        // PanelDataCenter lookup, rather than being kept on the item.
        viewHolder.setColor(getPanelData(item.getPalette()).getColor());
        viewHolder.setItemName((CharSequence) item.getName());
        // TextUtils.isEmpty treats null as empty too, so a missing name hides the label instead of
        // showing blank space.
        viewHolder.setNameVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
        viewHolder.setSelected(position == getSelectedPosition());
        if (isDefaultPosition(position)) {
            Resources res = AppContext.getContext().getResources();
            // The turn-off text, the eyelash word and the button word are joined without
            // separators.
            viewHolder.setContentDescription(res.getString(R.string.accessibility_turn_off) + res.getString(R.string.accessibility_eye_lashes) + res.getString(R.string.accessibility_button));
        }
    }

    /**
     * The palette ids are queried for the holder's item GUID with a null source type, and only the
     * first id is used. An empty or null result passes an empty id instead of indexing into an
     * empty list.
     */
    public static YMKPrimitiveData.Palette getPanelData(SkuUnit2.PaletteHolder paletteHolder) {
        // The database comes from the app module's AppContext, named in full, while resources come
        // from the imported com.pf.common AppContext.
        List<String> paletteIds = YmkDatabase.ColorQueries.getPaletteIds(com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext.getDatabase(), paletteHolder.getItemGuid(), (YMKPrimitiveData.SourceType) null);
        return PanelDataCenter.getPalette(CollectionUtils.isEmpty(paletteIds) ? "" : paletteIds.get(0));
    }

    @Override
    protected ColorListAdapter.ColorItem createItem(SkuUnit2.PaletteHolder palette) {
        return new ColorListAdapter.ColorItem(palette);
    }

    @Override
    public int getItemViewType(int index) {
        // These ordinals must match the order of ViewType.values() given to the base in the
        // constructor.
        return isDefaultPosition(index) ? ViewType.NONE.ordinal() : ViewType.COLOR.ordinal();
    }

    /**
     * The close and new icons are hidden when the holder is built, and nothing in this class shows
     * them again.
     */
    static class EyelashViewHolder extends ColorListAdapter.ColorViewHolder {
        private final TextView nameView;
        private final View closeIcon;
        private final View newIcon;

        public EyelashViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) findView(R.id.panel_beautify_template_name);
            closeIcon = findView(R.id.panel_beautify_template_close_icon);
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        public void setItemName(final CharSequence str) {
            Log.d("eyelash", "itemName: " + str);
            nameView.setText(str);
        }

        public final void setNameVisibility(int visibility) {
            // This guards against findView returning no name view for the inflated layout.
            if (nameView != null) {
                nameView.setVisibility(visibility);
            }
        }
    }

    /**
     * NONE serves the default position and COLOR serves every other row, each with an
     * accessibility layout when brand setup is enabled.
     */
    public enum ViewType implements ViewHolderFactories.ViewTypeFactory<EyelashViewHolder> {
        NONE {
            @Override
            public EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyelashViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        COLOR {
            @Override
            public EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyelashViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled()? R.layout.item_live_sku_eyelash_accessibility_palette : R.layout.item_live_sku_eyelash_palette, parent, false));
            }
        }
    }
}
