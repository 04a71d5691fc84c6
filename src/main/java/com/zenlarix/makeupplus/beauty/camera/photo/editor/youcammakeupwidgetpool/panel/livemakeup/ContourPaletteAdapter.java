/*
 * Adapter for the face-contour palette list. Default positions render a "none" cell and all other
 * positions render a two-color palette cell. A palette item reports the colors currently applied
 * in BeautyEffectRegistry when its palette is the active contour palette; otherwise it reports its
 * stored palette colors. The palette view holder pushes those colors into a two-swatch
 * ColorChooserPanel. Swatch background bitmaps are shared across holders through a static LRU
 * cache keyed by drawable resource id.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.common.cache.BoundedLruCache;
import com.pf.common.utility.Bitmaps;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContourPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder>
{
    /**
     * The constructor registers values() in declaration order and getItemViewType returns
     * ordinals, so the two stay aligned as long as both come from this enum.
     */
    protected enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder>
    {
        NONE
                {
                    @Override
                    public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        // The "none" cell uses a plain ContourViewHolder with no color chooser.
                        return new ContourViewHolder(inflater.inflate(R.layout.item_color_none_eye_color_video,
                                parent, false));
                    }
                },
        PALETTE
                {
                    @Override
                    public ColorListAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return new ContourViewHolder.PaletteViewHolder(inflater.inflate(R.layout.item_live_palette_color_previewer_two_color,
                                parent, false));
                    }
                },
    }

    public ContourPaletteAdapter(Activity activity)
    {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    protected List<YMKPrimitiveData.ColorValue> getItemColors(ColorListAdapter.ColorItem item)
    {
        return item.getColors();
    }

    @Override
    protected ColorListAdapter.ColorItem createItem(SkuUnit2.PaletteHolder holder)
    {
        return new PaletteItem(holder);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Positions the base adapter treats as default get the NONE cell; every other position
        // gets the palette cell.
        return isDefaultPosition(position) ? ViewType.NONE.ordinal() : ViewType.PALETTE.ordinal();
    }

    static class PaletteItem extends ColorListAdapter.ColorItem
    {

        public PaletteItem(final SkuUnit2.PaletteHolder holder)
        {
            super(holder);
        }

        @Override
        public List<YMKPrimitiveData.ColorValue> getColors()
        {
            // The palette id currently active for face contour in the registry; a null or empty id
            // means this item falls back to its stored colors.
            String name = BeautyEffectRegistry.getInstance().getPaletteId(BeautyMode.FACE_CONTOUR);
            final SkuUnit2.PaletteHolder holder = getPalette();
            // The comparison ignores case. When this item is not the active palette, it returns
            // the base item's stored colors.
            if (TextUtils.isEmpty(name) || !holder.getPaletteId().equalsIgnoreCase(name))
            {
                return super.getColors();
            }

            final List<YMKPrimitiveData.ColorValue> colors = BeautyEffectRegistry.getInstance().getColors(BeautyMode.FACE_CONTOUR);

            // Registry colors are used only when the list is non-null and non-empty. They are
            // wrapped read-only, so the list cannot be altered through this return value.
            return colors == null || colors.isEmpty() ? super.getColors() : Collections.unmodifiableList(colors);
        }
    }

    /**
     * Base holder for both cell types; the palette subclass adds the color chooser.
     */
    static class ContourViewHolder extends ColorListAdapter.ColorViewHolder
    {

        ContourViewHolder(View itemView)
        {
            super(itemView);
        }

        static final class PaletteViewHolder extends ContourViewHolder
        {
            private final ColorChooserPanel chooser;

            /**
             * Static, so every palette holder shares the same decoded swatch bitmaps; the cache is
             * built with 64 and keyed by drawable resource id.
             */
            private static final BoundedLruCache<Integer> bitmapCache = new BoundedLruCache<Integer>(64)
            {

                @Override
                protected Bitmap create(Integer key)
                {
                    return loadBitmap(key);
                }

                // Tries the base cache's own creation first, then decodes the drawable resource.
                // As a last resort it returns a blank 1x1 ARGB_8888 bitmap, so the BitmapDrawables
                // built below never wrap a null.
                protected Bitmap loadBitmap(final Integer id)
                {
                    final Bitmap bmp = super.create(id); // NOSONAR
                    if (Bitmaps.isValid(bmp))
                    {
                        return bmp;
                    }

                    final Bitmap bmp2 = BitmapFactory.decodeResource(Globals.getInstance().getResources(), id);
                    if (Bitmaps.isValid(bmp2))
                    {
                        return bmp2;
                    }

                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
            };


            PaletteViewHolder(View itemView)
            {
                super(itemView);
                // Only the first two chooser slots are used, matching the two-color layout. There
                // are no arrows, labels are enabled, and the normal and active swatch drawables
                // come from the shared cache.
                this.chooser = new ColorChooserPanel.Builder(itemView).setColorIds(ColorChooserPanel.CHOOSER_IDS.subList(0, 2))
                        .setArrowIds(Collections.emptyList())
                        .enableLabels()
                        .setNormalDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                        .setActiveDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                        .build();

                // INVISIBLE rather than GONE, so the close icon keeps its layout space while
                // hidden.
                findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);

            }

            @Override
            public void updateItems(List<YMKPrimitiveData.ColorValue> colors)
            {
                // Sets the chooser swatches from the given colors and forces the item visible on
                // every update.
                this.chooser.setColors(colors);
                itemView.setVisibility(View.VISIBLE);
            }
        }
    }
}
