/*
 * Shows hair-dye palettes in a list, where a palette with no colours becomes a "none" cell and any
 * other palette shows the texture of its first colour. setItems passes the palettes to the parent
 * adapter, then preloads every palette by id and redraws the list when loading completes.
 * isOriginalItem is the single test behind getItemViewType and isEditable, and through the view
 * type it decides which holder class binds each position.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ColorImageUrls;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.rx.RxSchedulers;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class HairDyePaletteAdapter
        extends ColorListAdapter<ColorListAdapter.ColorItem, HairDyePaletteAdapter.PaletteViewHolder>
{
    HairDyePaletteAdapter(@Nonnull final Activity activity)
    {
        super(activity, Arrays.asList(HairDyePaletteAdapter.ViewType.values()));
    }

    @Override
    @SuppressLint({"CheckResult"})
    public void setItems(@Nonnull final Iterable<SkuUnit2.PaletteHolder> palettes)
    {
        super.setItems(palettes);
        // The list appears immediately and is redrawn once palette data is loaded; errors are
        // passed to RxSchedulers.ERROR_HANDLER.
        preloadPaletteColors(palettes).subscribe(this::notifyDataSetChanged, RxSchedulers.ERROR_HANDLER);
    }

    @Nonnull
    public static Completable preloadPaletteColors(@Nonnull final Iterable<SkuUnit2.PaletteHolder> paletteHolders)
    {
        // Collects palette ids in iteration order; an empty iterable still calls loadPalettes,
        // with an empty list.
        final List<String> styleIds = new ArrayList();
        for (final SkuUnit2.PaletteHolder palettes : paletteHolders)
        {
            styleIds.add(palettes.getPaletteId());
        }

        // ignoreElement drops the loaded value, leaving a Completable that signals on the main
        // thread.
        return VenusHelper.getInstance().loadPalettes(styleIds).observeOn(AndroidSchedulers.mainThread()).ignoreElement();
    }

    public int getItemViewType(final int position)
    {
        final ColorItem item = getItemAt(position);

        // The returned int is the enum ordinal, ORIGINAL 0 and COLOR 1, matching the order of
        // values() passed to the parent constructor, so reordering the constants changes both
        // together.
        return (isOriginalItem(item.getSku()) ? ViewType.ORIGINAL : ViewType.COLOR).ordinal();
    }

    static boolean isOriginalItem(@Nonnull final SkuUnit2.PaletteHolder holder)
    {
        final List<YMKPrimitiveData.ColorValue> colorValues = holder.getColors();
        // A null list and an empty list both count as the none cell.
        if (colorValues == null || colorValues.isEmpty())
        {
            return true;
        }
        return false;
    }

    /**
     * Whether the item at the position takes picked colors: a palette with colors, not the
     * "none" cell.
     */
    public boolean isEditable(final int position)
    {
        return isValidPosition(position) && !isOriginalItem(getItemAt(position).getSku());
    }

    @Override
    public void onBindViewHolder(@Nonnull final PaletteViewHolder holder, final int position)
    {
        // The parent binds first, then the holder subclass applies its own binding.
        super.onBindViewHolder(holder, position);

        final ColorItem item = getItemAt(position);
        holder.bind(this, item);
    }

    @Override
    public ColorItem createItem(@Nonnull SkuUnit2.PaletteHolder holder)
    {
        return new ColorItem(holder);
    }

    enum ViewType implements ViewHolderFactories.ViewTypeFactory<PaletteViewHolder>
    {
        ORIGINAL
                {
                    @Nonnull
                    public HairDyePaletteAdapter.PaletteViewHolder createViewHolder(@Nonnull LayoutInflater ports, @Nonnull ViewGroup parent)
                    {
                        // The none cell keeps the inherited no-op bind, so it shows only its
                        // layout.
                        return new HairDyePaletteAdapter.PaletteViewHolder.PaletteNoneViewHolder(ports.inflate(R.layout.item_color_feature_none, parent, false));
                    }
                },
        COLOR
                {
                    @Nonnull
                    public HairDyePaletteAdapter.PaletteViewHolder createViewHolder(@Nonnull LayoutInflater inflater, @Nonnull ViewGroup parent)
                    {
                        return new HairDyePaletteAdapter.PaletteViewHolder.PaletteColorViewHolder(inflater.inflate(R.layout.item_color_hair_dye, parent, false));
                    }
                };

        private ViewType()
        {
        }
    }

    static class PaletteViewHolder
            extends ColorListAdapter.ColorViewHolder
    {
        public PaletteViewHolder(@Nonnull final View v)
        {
            super(v);
        }

        /**
         * Does nothing by default; in this adapter only PaletteColorViewHolder overrides it.
         */
        void bind(@Nonnull HairDyePaletteAdapter adapter, @Nonnull ColorItem item)
        {
        }

        private static class PaletteColorViewHolder
                extends HairDyePaletteAdapter.PaletteViewHolder
        {
            @Nonnull
            final ImageView colorTexture;

            public PaletteColorViewHolder(@Nonnull final View v)
            {
                super(v);

                this.colorTexture = ((ImageView)v.findViewById(R.id.colorItemColorTexture));
            }

            @Override
            void bind(@Nonnull HairDyePaletteAdapter adapter, @Nonnull ColorItem item)
            {
                // Clears the recycled image first so an old texture does not linger while Glide
                // loads.
                this.colorTexture.setImageBitmap(null);
                // This holder is created only for positions whose palette has colours, yet the
                // check still leaves the image empty if the list is empty.
                if (item.getSku().getColors().isEmpty())
                {
                    return;
                }
                // The first colour's texture stands for the whole palette.
                final YMKPrimitiveData.ColorValue color = item.getSku().getColors().get(0);

                Glide.with(adapter.getActivity())
                        .load(ColorImageUrls.getImagePath(color.getTextureId(), color.getTextureName()))
                        .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                        .into(this.colorTexture);
            }
        }

        private static class PaletteNoneViewHolder extends HairDyePaletteAdapter.PaletteViewHolder
        {
            public PaletteNoneViewHolder(@Nonnull final View v)
            {
                super(v);
            }
        }
    }
}
