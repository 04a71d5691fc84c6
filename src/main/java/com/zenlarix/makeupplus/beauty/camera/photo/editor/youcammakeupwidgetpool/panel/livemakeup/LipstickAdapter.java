/*
 * Lipstick swatch adapter that draws holographic swatches differently from the rest. When the type
 * set by setLipstickType is holographic and the position has an item name, the swatch is masked
 * with that pattern's stored color and overlaid with the holographic gloss image. In every other
 * case, gloss is hidden and the base drawing is used. Color info is fetched per pattern name
 * through a Guava LoadingCache, so redraws reuse an entry once it has loaded.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.pf.common.utility.StringUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.LipstickType;

final class LipstickAdapter extends LiveMakeupAdapter
{
    /**
     * No size or expiry limit is configured, so loaded entries remain for the adapter's lifetime.
     */
    private final LoadingCache<String, YmkDatabase.LipstickColors.LipstickColorInfo> colorCache = CacheBuilder.newBuilder().build(CacheLoader.from(LipstickAdapter::loadLipstickData));

    private LipstickType selectedLipstickType = LipstickType.NONE;

    LipstickAdapter(final Context context, BeautyMode beautyMode)
    {
        super(context, beautyMode);
    }

    void setLipstickType(LipstickType type)
    {
        selectedLipstickType = type;
    }

    @Override
    protected void applyImage(LiveHairDyeSwatchView swatch, int position)
    {
        String patternName = getItemName2(position);
        if (LipstickType.HOLOGRAPHIC == this.selectedLipstickType && !StringUtils.isEmpty(patternName))
        {
            YmkDatabase.LipstickColors.LipstickColorInfo lipstickColorInfo = getColorInfo(patternName, this.colorCache);
            // A failed lookup returns EMPTY, and the swatch is then drawn with the default color.
            int colorResId = lipstickColorInfo != YmkDatabase.LipstickColors.EMPTY ? lipstickColorInfo.getColor() : YMKPrimitiveData.DEFAULT_COLOR;
            swatch.setMaskBitmap(this.image, colorResId);
            BitmapDrawable bitmapResId = ActivityImageLoader.getInstance(swatch).getDrawable(YMKPrimitiveData.getHolographicImage());
            Bitmap bitmap = null != bitmapResId ? bitmapResId.getBitmap() : null;
            swatch.showGloss(bitmap);
        }
        else
        {
            swatch.hideGloss();
            super.applyImage(swatch, position);
        }
    }

    private String getItemName2(int position)
    {
        // Position 0 has no item name. Position n maps to itemIds entry n - 1, so position 3 reads
        // index 2.
        return null != this.itemIds && position > 0 ? this.itemIds.get(position - 1) : null;
    }

    private static YmkDatabase.LipstickColors.LipstickColorInfo getColorInfo(
            String patternName,
            LoadingCache<String, YmkDatabase.LipstickColors.LipstickColorInfo> colorCache)
    {
        try
        {
            return colorCache.get(patternName);
        }
        catch (Throwable e)
        {
            return YmkDatabase.LipstickColors.EMPTY;
        }
    }

    private static YmkDatabase.LipstickColors.LipstickColorInfo loadLipstickData(String patternName)
    {
        return PanelDataCenter.getColorInfo(LipstickType.HOLOGRAPHIC.getId(), patternName);
    }
}
