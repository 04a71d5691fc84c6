/*
 * Feeds hair-dye colour swatches to a list, one item per ColorValue, each bound to a texture image
 * loaded with Glide. setColors replaces the whole list and starts a background preload of the
 * colour images, redrawing the list when it completes. addColors appends extra colours and records
 * them as pending, and removePendingColors takes out exactly those again, so temporary colours can
 * be shown and withdrawn. Two circular bitmaps are cut from the given drawables once at
 * construction, and setSelectedBitmap picks between them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ColorImageUrls;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ProductItemAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ImageSaver;
import com.pf.common.utility.Log;
import com.pf.common.rx.RxSchedulers;
import com.pf.ymk.model.YMKPrimitiveData;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

final class HairDyeColorAdapter
        extends ProductItemAdapter<HairDyeColorAdapter.HairDyeColorItem, HairDyeColorAdapter.HairDyeColorViewHolder>
{
    @Nonnull
    private final Bitmap normalBitmap;
    @Nonnull
    private final Bitmap selectedBitmap;

    /**
     * The adapter's own list; addColors and removePendingColors mutate it and then hand it to
     * replaceItems.
     */
    @Nonnull
    private List<HairDyeColorItem> colors = new ArrayList<>();
    /**
     * Items added by addColors since the last setColors, kept so removePendingColors can remove
     * only those.
     */
    @Nonnull
    private Collection<HairDyeColorItem> pendingColors = new ArrayList<>();

    @Nonnull
    private Bitmap currentBitmap;

    HairDyeColorAdapter(@Nonnull final Activity activity, @Nonnull final Drawable normal, @Nonnull final Drawable selected)
    {
        super(activity, Arrays.asList(ViewType.values()));

        this.normalBitmap = toCircleBitmap(normal);
        this.selectedBitmap = toCircleBitmap(selected);
    }

    /**
     * Linear scan over the adapter's current items comparing colour ids; returns the first
     * matching position, or -1 if none matches. For items with ids A, B, C, a call with B returns
     * 1.
     */
    int describeItem(final String colorId)
    {
        final int size = getItemCount();
        for (int i = 0; i < size; ++i)
        {
            final HairDyeColorItem item = getItemAt(i);
            if (item.getColorId().equals(colorId))
            {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(@Nonnull final HairDyeColorViewHolder holder, final int position)
    {
        super.onBindViewHolder(holder, position);

        final HairDyeColorItem item = getItemAt(position);
        holder.bindColor(this, item);
    }

    @Override
    public int getItemViewType(final int position)
    {
        // Every position uses the single COLOR type.
        return ViewType.COLOR.ordinal();
    }

    public void setColors(@Nonnull final Iterable<YMKPrimitiveData.ColorValue> colorValues)
    {
        final List<HairDyeColorItem> colors = new ArrayList<>();
        for (final YMKPrimitiveData.ColorValue color : colorValues)
        {
            colors.add(new HairDyeColorItem(color));
        }
        this.colors = colors;
        // Clearing pending here means a later removePendingColors cannot take items out of the new
        // set.
        this.pendingColors.clear();
        this.replaceItems(colors);

        Log.info("HairDyeColorAdapter", "setColors, colorSize:" + colors.size());
        // The list shows at once with whatever textures are ready; when all colour images finish
        // loading the list is redrawn on the main thread, and errors are passed to
        // RxSchedulers.ERROR_HANDLER.
        preloadColors(colorValues).subscribe(this::notifyDataSetChanged, RxSchedulers.ERROR_HANDLER);
    }

    void addColors(@Nonnull final Collection<YMKPrimitiveData.ColorValue> colorValues)
    {
        if (CollectionUtils.isEmpty(colorValues))
        {
            return;
        }

        for (final YMKPrimitiveData.ColorValue value : colorValues)
        {
            // A value whose id describeItem already finds is skipped, so it is neither shown twice
            // nor marked pending.
            if (describeItem(value.getColorId()) >= 0)
            {
                continue;
            }

            final HairDyeColorItem item = new HairDyeColorItem(value);
            pendingColors.add(item);
            this.colors.add(item);
        }

        // One replaceItems after the loop updates the list once for the whole batch.
        this.replaceItems(this.colors);
    }

    void removePendingColors()
    {
        if (CollectionUtils.isEmpty(pendingColors))
        {
            return;
        }

        // removeAll works on the same item objects addColors stored, so only those pending items
        // leave the list.
        this.colors.removeAll(pendingColors);
        this.pendingColors.clear();
        this.replaceItems(this.colors);
    }

    public void setSelectedBitmap(boolean selected)
    {
        currentBitmap = selected ? selectedBitmap : normalBitmap;
        notifyDataSetChanged();
    }

    @Nonnull
    private static Completable preloadColors(@Nonnull final Iterable<YMKPrimitiveData.ColorValue> colorValues)
    {
        // Hands every colour to VenusHelper's image loader, moves the result to the main thread
        // and drops the emitted value, keeping only completion or error.
        return VenusHelper.getInstance()
                .loadColorImages(Lists.newArrayList(colorValues))
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElement();
    }

    @Nonnull
    private static Bitmap toCircleBitmap(@Nonnull Drawable drawable)
    {
        final Bitmap bitmap = ImageSaver.toBitmap(drawable);
        return toCircleBitmap(bitmap);
    }

    @Nonnull
    private static Bitmap toCircleBitmap(@Nonnull final Bitmap src)
    {
        // Draws an opaque black oval filling the bitmap bounds, then draws the source with SRC_IN
        // so source pixels survive only inside the oval. A 100 by 100 drawable gives a 100 by 100
        // disc with transparent corners; a non-square source gives an ellipse.
        final Bitmap output = Bitmaps.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        final Paint paint = ImageSaver.newPaint();
        final Canvas canvas = new Canvas();
        canvas.setBitmap(output);
        paint.setColor(Color.BLACK);
        canvas.drawOval(new RectF(0.0F, 0.0F, (float)src.getWidth(), (float)src.getHeight()), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0.0F, 0.0F, paint);
        // Detaches the output bitmap from the canvas before it is returned.
        canvas.setBitmap(null);
        return output;
    }

    static class HairDyeColorItem
            extends ProductItemAdapter.SkuItem
    {
        @Nonnull
        private YMKPrimitiveData.ColorValue color;

        public HairDyeColorItem(@Nonnull final YMKPrimitiveData.ColorValue color)
        {
            // Holds a new ColorValue built from the argument rather than the caller's object.
            this.color = new YMKPrimitiveData.ColorValue(color);
        }

        @Nonnull
        public YMKPrimitiveData.ColorValue getColor()
        {
            return this.color;
        }

        public String getColorId()
        {
            return this.color.getColorId();
        }
    }

    static class HairDyeColorViewHolder
            extends ProductItemAdapter.ItemViewHolder
    {
        @Nonnull
        private final ImageView colorTexture;

        public HairDyeColorViewHolder(@Nonnull final View v)
        {
            super(v);
            this.colorTexture = ((ImageView)v.findViewById(R.id.colorItemColorTexture));
        }

        void bindColor(@Nonnull final HairDyeColorAdapter adapter, @Nonnull final HairDyeColorItem item)
        {
            // Clears the previous texture first, since a recycled holder would otherwise show the
            // old colour until Glide finishes.
            this.colorTexture.setImageBitmap(null);

            final YMKPrimitiveData.ColorValue color = item.getColor();

            Glide.with(adapter.getActivity())
                    .load(ColorImageUrls.getImagePath(color.getTextureId(), color.getTextureName()))
                    .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                    .into(this.colorTexture);
        }
    }

    enum ViewType implements ViewHolderFactories.ViewTypeFactory<HairDyeColorAdapter.HairDyeColorViewHolder>
    {
        COLOR
                {
                    @Nonnull
                    public HairDyeColorAdapter.HairDyeColorViewHolder createViewHolder(@Nonnull LayoutInflater ports, @Nonnull ViewGroup parent)
                    {
                        // Ignores the passed inflater and inflates from the parent's context,
                        // without attaching to the parent, as RecyclerView requires.
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_chooser_hair_dye, parent, false);
                        return new HairDyeColorAdapter.HairDyeColorViewHolder(view);
                    }
                };

        private ViewType()
        {
        }
    }
}
