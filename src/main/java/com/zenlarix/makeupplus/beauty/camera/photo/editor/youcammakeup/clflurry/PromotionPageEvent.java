/*
 * Logs a promotion page click with the six given values as params; putLegacyNetwork adds to the
 * same map before setParams, so its entries are included.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class PromotionPageEvent extends FlurryEvent
{
	public PromotionPageEvent(final String sourceType, final String sourceId, final String sku_guid, final String item_guid, final String pageId, final String buttonName)
	{
		super("YMK_Clicks_PromotionPage");

		final Map<String, String> params = new HashMap<>();
		params.put("source_type", sourceType);
		params.put("source_id", sourceId);
		params.put("sku_guid", sku_guid);
		params.put("item_guid", item_guid);
		params.put("page_id", pageId);
		params.put("button_name", buttonName);
		putLegacyNetwork(params);
		setParams(params);
	}
}
