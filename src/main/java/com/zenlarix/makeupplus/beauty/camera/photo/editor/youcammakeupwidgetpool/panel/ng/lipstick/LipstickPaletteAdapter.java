/*
 * Binds lipstick palette rows to a list and draws each swatch from a texture bitmap, tinted with a
 * cached lipstick color when the row's sku is valid. On each bind, onBindViewHolder stamps the
 * adapter's current sku id onto the row's palette holder, then hands the holder, the shared
 * texture and the color cache to the static bindItem. setTexture replaces the shared texture and
 * sku id, and updatePalette refreshes one cache entry; both then rebind every row. queryTextures
 * turns a palette's database pattern ids into pattern holders, and falls back to the sku's own
 * patterns when that yields nothing.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.lipstick;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.ColorQueries;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.LipstickColors;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LipstickPaletteAdapter
        extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder> {

    /**
     * Default mask drawable shared by every row; it stays null until setTexture runs, and bindItem
     * passes a null bitmap through when it is null.
     */
    private BitmapDrawable texture;
    /**
     * Starts empty, and is copied into each palette holder at bind time.
     */
    private String currentSkuId = "";
    /**
     * Entries load on their first get through loadHolographicData and stay until refreshed,
     * because the builder sets no size or expiry bound.
     */
    private final LoadingCache<String, LipstickColors.LipstickColorInfo> lipstickCache = CacheBuilder.newBuilder().build(CacheLoader.from(LipstickPaletteAdapter::loadHolographicData));

    LipstickPaletteAdapter(Activity activity, List<SkuUnit2.PaletteHolder> initialItems) {
        // Registers one view factory per ViewType in values() order, so the ordinals returned by
        // getItemViewType index this list.
        super(activity, Arrays.asList(ViewType.values()));
        setItems(initialItems);
    }

    @NonNull
    private static LipstickColors.LipstickColorInfo loadHolographicData(@NonNull final String skuId) {
        // Always queries the holographic lipstick type, and uses the cache key as the sku id.
        return PanelDataCenter.getLipstickInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getCode(), skuId);
    }

    @Override
    public void onBindViewHolder(@NonNull final ColorViewHolder holder, final int position) {
        final ColorItem colorItem = getItemAt(position);
        SkuUnit2.PaletteHolder paletteHolder = colorItem.getPalette();
        // Set before both the superclass bind and bindItem, so each reads the adapter's current
        // sku id rather than whatever the recycled holder carried.
        paletteHolder.setSkuId(currentSkuId);
        super.onBindViewHolder(holder, position);
        holder.updateGradient(paletteHolder);

        bindItem(holder, paletteHolder, texture, lipstickCache);
    }

    @Override
    public int getItemViewType(final int position) {
        // Default positions get the NONE layout and all others get COLOR; ordinal 0 or 1 selects
        // the factory registered in the constructor.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    public void setTexture(final String textureId, final String skuId) {
        texture = ActivityImageLoader.getInstance(getActivity()).getDrawable(textureId);
        currentSkuId = skuId;
        // Rebinds every row so each redraws with the new texture and sku id.
        notifyDataSetChanged();
    }

    public static void bindItem(@NonNull final ColorViewHolder holder,
                                @NonNull final SkuUnit2.PaletteHolder item,
                                @Nullable final BitmapDrawable defaultTexture,
                                LoadingCache<String, LipstickColors.LipstickColorInfo> cache) {
        @Nullable final String drawableName;
        String skuId = item.getSkuId();
        BitmapDrawable bitmap = defaultTexture;
        // A preset (non-custom) palette takes the first pattern id from the database, and that id
        // decides both the texture name and the sku id used below. With no pattern ids the sku id
        // becomes empty, so the row falls to the untinted branch with the default texture. A
        // custom palette keeps its holder's sku id and the default texture.
        if (!item.isCustom()) {
            final List<String> presetSkuId = ColorQueries.getPatternIds(
                    AppContext.getDatabase(),
                    item.getPaletteId(),
                    (YMKPrimitiveData.SourceType) null
            );
            if (!presetSkuId.isEmpty()) {
                drawableName = YMKPrimitiveData.LipstickType.fromCode(presetSkuId.get(0)).getTextureId();
            } else {
                drawableName = null;
            }
            skuId = !presetSkuId.isEmpty() ? presetSkuId.get(0) : "";
        } else {
            drawableName = null;
        }

        // A texture named by the preset pattern replaces defaultTexture.
        if (drawableName != null) {
            bitmap = ActivityImageLoader
                    .getInstance(holder.itemView)
                    .getDrawable(drawableName);
        }

        // A valid sku gets a mask tinted with the cached color plus a gloss layer from the default
        // texture; anything else hides the gloss and shows the plain mask.
        if (YMKPrimitiveData.isValidSku(skuId)) {
            // The cache is keyed by the palette id here.
            final LipstickColors.LipstickColorInfo cacheInfo = getCachedData(item.getPaletteId(), cache);
            // Identity check: a failed or empty lookup returns the EMPTY instance itself, which
            // selects DEFAULT_COLOR.
            final int skuColor = (cacheInfo != LipstickColors.EMPTY)
                    ? cacheInfo.getColor()
                    : YMKPrimitiveData.DEFAULT_COLOR;
            holder.setMaskBitmapTinted(bitmap != null ? bitmap.getBitmap() : null, skuColor);

            BitmapDrawable gloss = ActivityImageLoader.getInstance(holder.itemView)
                    .getDrawable(YMKPrimitiveData.getDefaultTexture());
            holder.setGlossBitmap(gloss != null ? gloss.getBitmap() : null);
        } else {
            holder.hideGloss();
            holder.setMaskBitmap(bitmap != null ? bitmap.getBitmap() : null);
        }
    }

    private static LipstickColors.LipstickColorInfo getCachedData(String item,
                                                                  LoadingCache<String, LipstickColors.LipstickColorInfo> cache) {
        // Any Throwable from the loader becomes EMPTY, so a failed load draws the default color
        // instead of breaking the bind. Guava stores no entry for a failed load, so the next get
        // tries again.
        try {
            return cache.get(item);
        } catch (Throwable ignored) {
            return LipstickColors.EMPTY;
        }
    }

    void refreshCache(String item) {
        // Reloads the entry through the loader; if the reload fails, Guava keeps the old value.
        lipstickCache.refresh(item);
    }

    /**
     * Reloads the palette's cached color info and rebinds the rows, so they draw the new colors.
     */
    void updatePalette(String paletteGuid) {
        // The refresh comes before the rebind, so the rows read the reloaded color.
        refreshCache(paletteGuid);
        notifyDataSetChanged();
    }

    @Override
    public ColorItem createItem(SkuUnit2.PaletteHolder colorItem) {
        return new ColorItem(colorItem);
    }

    @NonNull
    @Override
    public List<SkuUnit2.PatternHolder> queryTextures(@NonNull SkuUnit2 sku) {
        // -1 means no custom item is present, so no patterns are returned.
        int positonOfFirstCustom = findFirstCustomPosition();
        if (positonOfFirstCustom == -1) {
            return Collections.emptyList();
        }

        List<SkuUnit2.PatternHolder> result = new ArrayList<>();

        // The item at that position is queried only when its sku is not custom; its product data
        // is cast to PaletteData to get the id.
        final List<String> dataList = !getItemAt(positonOfFirstCustom).getSku().isCustom()
                ? ColorQueries.getPatternIds(
                        AppContext.getDatabase(),
                ((YMKPrimitiveData.PaletteData) getItemAt(positonOfFirstCustom).getSku().getProductData()).getId(),
                        (YMKPrimitiveData.SourceType) null)
                : Collections.emptyList();

        if (!CollectionUtils.isEmpty(dataList)) {
            for (String pattern : dataList) {
                result.add(new SkuUnit2.PatternHolder(sku.getSku(), pattern));
            }
        }

        // An empty result falls back to the sku's own patterns, so callers get the database list
        // only when it produced at least one pattern.
        return result.isEmpty() ? sku.getPatterns() : result;
    }

    /**
     * Constant order matters: getItemViewType returns ordinals (NONE 0, COLOR 1), and the
     * constructor registers the factories in values() order.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {

        NONE() {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                final View view = inflater.inflate(R.layout.item_color_feature_none_ex, viewGroup, false);
                return new ColorViewHolder(view);
            }
        },

        COLOR() {
            @Override
            public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup viewGroup) {
                @NonNull final View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_color_feature_ex, viewGroup, false);
                return new ColorViewHolder(view);
            }
        },
    }
}
