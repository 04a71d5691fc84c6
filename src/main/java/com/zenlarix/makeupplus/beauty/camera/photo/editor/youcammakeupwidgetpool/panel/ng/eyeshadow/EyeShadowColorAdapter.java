/*
 * Shows the eye shadow colour choices as a list of round swatches. The constructor turns the two
 * drawables into circular bitmaps and starts loading the eye shadow colour values on an IO thread.
 * When they arrive on the main thread they are appended to the items list and passed to
 * replaceItems. Every row is bound with its colour value and the shared currentBitmap, which
 * setHighlighted switches between the plain and highlight circles before refreshing all rows.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ProductItemAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ImageSaver;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import widget.NailColorView;

final class EyeShadowColorAdapter extends ProductItemAdapter<EyeShadowColorAdapter.ColorItem, EyeShadowColorAdapter.ColorViewHolder> {
    /**
     * Circular bitmaps made once from the constructor's drawables and shared by every row;
     * currentBitmap always points at one of them after setHighlighted.
     */
    final private Bitmap plainBitmap;
    final private Bitmap highlightBitmap;
    private final List<ColorItem> items = new ArrayList<>();
    /**
     * Null until setHighlighted is first called, and each bind passes whatever it holds at that
     * moment.
     */
    private Bitmap currentBitmap;

    public EyeShadowColorAdapter(final Activity activity, final Drawable plainDrawable, final Drawable highlightDrawable) {
        super(activity, Arrays.asList(ViewType.values()));

        plainBitmap = drawableToCircle(plainDrawable);
        highlightBitmap = drawableToCircle(highlightDrawable);

        loadColors();

    }

    /**
     * Any error goes to an empty consumer, so a failed load leaves the list empty and no rows are
     * shown.
     */
    private Disposable loadColors() {
        return Single.fromCallable(new Callable<List<ColorItem>>() {
            @Override
            public List<ColorItem> call() throws Exception {
                final List<ColorItem> colorItems = new ArrayList<>();
                for (final YMKPrimitiveData.ColorValue color : PanelDataCenter.getColorValues(BeautyMode.EYE_SHADOW)) {
                    colorItems.add(new ColorItem(color));
                }
                return colorItems;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<ColorItem>>() {
                    @Override
                    public void accept(final List<ColorItem> colorItems) throws Exception {
                        // items is this adapter's own record of the rows, which setItem also
                        // edits; the whole list is then passed on for display.
                        items.addAll(colorItems);
                        EyeShadowColorAdapter.this.replaceItems(items);
                    }
                }, Functions.emptyConsumer());
    }

    /**
     * Linear search that compares the argument with each row's colour value from getColorId. It
     * returns the first matching position, or -1 when nothing matches or the colours have not
     * loaded yet.
     */
    public int describeItem(final int colorIndex) {
        for (int i = 0, size = getItemCount(); i < size; i++) {
            if (getItemAt(i).getColorId() == colorIndex) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(EyeShadowColorAdapter.ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final ColorItem item = getItemAt(position);
        holder.bind(currentBitmap, item.getColorId());
    }

    @Override
    public int getItemViewType(final int position) {
        return ViewType.COLOR.ordinal();
    }

    public ColorItem setItem(final int colorId, final ColorItem colorItem) {
        // Replaces the entry at index colorId in the local items list and returns the old entry;
        // an index outside 0..size-1 makes List.set throw. Nothing is refreshed here.
        return items.set(colorId, colorItem);
    }

    public void setHighlighted(final boolean shouldHighlight) {
        if (shouldHighlight) {
            currentBitmap = highlightBitmap;
        } else {
            currentBitmap = plainBitmap;
        }
        // All rows share the one bitmap, so every row has to be rebound.
        notifyDataSetChanged();
    }

    private static Bitmap drawableToCircle(final Drawable drawable) {
        return cropToCircle(ImageSaver.toBitmap(drawable));
    }

    /**
     * An opaque oval is drawn first as a mask, and SRC_IN then keeps source pixels only where the
     * oval has coverage, so the corners end up transparent. A 40x40 source gives a circle and a
     * 60x40 source an ellipse of that size.
     */
    private static Bitmap cropToCircle(final Bitmap source) {
        final Bitmap circle = Bitmaps.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        Paint p = ImageSaver.createPaint();
        Canvas c = new Canvas();
        c.setBitmap(circle);

        p.setColor(0xFF000000);
        c.drawOval(new RectF(0, 0, source.getWidth(), source.getHeight()), p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(source, 0, 0, p);
        // Detaches the canvas from the result bitmap before it is returned.
        c.setBitmap(null);

        return circle;
    }

    static class ColorItem extends ProductItemAdapter.SkuItem {

        private final YMKPrimitiveData.ColorValue color;

        public ColorItem(final YMKPrimitiveData.ColorValue color) {
            // Keeps its own ColorValue, built from the argument through the copy constructor.
            this.color = new YMKPrimitiveData.ColorValue(color);
        }

        public int getColorId() {
            return color.getColor();
        }
    }

    static class ColorViewHolder extends ProductItemAdapter.ItemViewHolder {
        private final NailColorView colorView;

        public ColorViewHolder(final View itemView) {
            super(itemView);
            colorView = (NailColorView) itemView.findViewById(R.id.colorView);
        }

        public void bind(final Bitmap bitmapOverride, final int colorId) {
            colorView.setColor(bitmapOverride, colorId);
        }
    }

    enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // Inflates from the parent's context rather than the supplied inflater;
                // attachToRoot is false because the list attaches rows itself.
                final View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_eye_shadow, parent, false);
                return new ColorViewHolder(convertView);
            }
        }
    }
}
