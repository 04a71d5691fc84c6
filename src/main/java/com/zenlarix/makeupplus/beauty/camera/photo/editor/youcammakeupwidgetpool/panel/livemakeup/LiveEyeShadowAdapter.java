/*
 * Builds the eye shadow list for one category, optionally narrowed to one SKU. The ids come either
 * from the SKU lookup or from collectNames, which merges the category's ids by source type and may
 * append a default item. Each id that resolves to a panel item becomes one LiveItemData in the
 * inherited items list.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

public class LiveEyeShadowAdapter extends LiveMakeupPanelAdapter
{
    private String category;
    private String skuId;

    public LiveEyeShadowAdapter(final Context context, final BeautyMode beautyMode, final String category, final String skuId)
    {
        super(context, beautyMode);
        this.category = category;
        this.skuId = skuId;
        // The superclass constructor already called loadItems while category was still null, so
        // that call returned early; this second call is the one that fills items.
        loadItems();
    }

	public static List<String> collectNames(final String category, final String skuId)
	{
		final List<String> categoryItems = new ArrayList<>();

		addAllUnique(categoryItems, PanelDataCenter.getItemIdsInCategory(category, YMKPrimitiveData.SourceType.CUSTOM));
		addAllUnique(categoryItems, PanelDataCenter.getItemIdsInCategory(category, YMKPrimitiveData.SourceType.DEFAULT));
		addAllUnique(categoryItems, PanelDataCenter.getItemIdsInCategory(category, YMKPrimitiveData.SourceType.DOWNLOAD));
		addAllUnique(categoryItems, PanelDataCenter.getItemIdsInCategory(category, YMKPrimitiveData.SourceType.SKU));

		final int skuColorCount = PanelDataCenter.getItemColors(skuId).size();
		int totalColorCount = PanelDataCenter.getProductItem(category).getColorCount();

		// The SKU is appended last only if it isn't already listed, exists as a panel item and has
		// exactly as many colors as the category's product. For example, a three-color SKU in a
		// three-color category is added, and a two-color one is not.
		if (!categoryItems.contains(skuId) &&
				// Only show the SKU tones in the product panel when this panel have need this sku's colors
				PanelDataCenter.hasPanelItem(skuId) && skuColorCount == totalColorCount)
		{
			categoryItems.add(skuId);
		}

		return categoryItems;
	}

    @Override
    protected void loadItems()
    {
        if (category == null)
        {
            return;
        }

        List<String> dataKeys;
        if (!TextUtils.isEmpty(skuId))
        {
            // Blocks the calling thread until the SKU's item ids arrive.
            dataKeys = (List) PanelDataCenter.getSkuItemIds(category, skuId, null, null).blockingGet();
        }
        else
        {
            String defaultItemId = BeautyEffectRegistry.getInstance().getPanelItemId(BeautyMode.EYE_SHADOW);
            dataKeys = collectNames(category, defaultItemId);
        }

        for (int i = 0; i < dataKeys.size(); i++)
        {
            YMKPrimitiveData.PanelItem dataItem = PanelDataCenter.getPanelItem(dataKeys.get(i));
            if (dataItem != null)
            {
                items.add(new LiveItemView.LiveItemData(dataItem));
            }
        }
    }

	/**
	 * Keeps first-seen order and skips ids already in target as well as repeats within elements.
	 */
	private static void addAllUnique(List<String> target, List<String> elements)
	{
		for (final String element : elements)
		{
			if (!target.contains(element))
			{
				target.add(element);
			}
		}
	}
}
