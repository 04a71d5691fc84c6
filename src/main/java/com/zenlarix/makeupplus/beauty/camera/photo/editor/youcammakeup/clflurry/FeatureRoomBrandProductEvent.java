/*
 * Records a click on a brand product in the feature room. A Builder gathers FeatureName from its
 * feature, an optional sku guid, a two-colors entry and a vendor summary; send creates the event,
 * which starts from createBaseParams and copies the builder entries over it, so builder keys win
 * on a clash.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FeatureRoomBrandProductEvent extends FlurryEvent
{
	public static final class Builder
	{
		private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());
		private final String              featureName;

		public Builder(final YMKFeatures.EventFeature feature)
		{
			this.featureName = feature.getName();
			this.params.put("FeatureName", this.featureName);
		}

		public Builder setSkuGuid(final String skuGuid)
		{
			this.params.put("sku_guid", skuGuid);
			return this;
		}

		public Builder setTwoColors()
		{
			// Key and value are the same text, e.g. feature name Lipstick stores
			// Lipstick_twocolors under the key Lipstick_twocolors.
			this.params.put(this.featureName + "_twocolors", this.featureName + "_twocolors");
			return this;
		}

		public Builder setVendorCustomer(final Map<String, Integer> showProducts, final Map<String, String> brands)
		{
			final String formattedStr = formatVendorCustomer(showProducts, brands);
			// Null maps or an empty showProducts give an empty string, and then no vendor_customer
			// key is added.
			if (!formattedStr.isEmpty())
			{
				this.params.put("vendor_customer", formattedStr);
			}
			return this;
		}

		public void send()
		{
			new FeatureRoomBrandProductEvent(this).send();
		}
	}

	private FeatureRoomBrandProductEvent(final Builder builder)
	{
		super("YMK_Click_FeatureRoom_Brand_Product", "1");
		final Map<String, String> params = createBaseParams();
		params.putAll(builder.params);
		setParams(params);
	}

	/**
	 * Joins one vendor^customer:count item per showProducts entry with ", " in that map's
	 * iteration order; e.g. {A=3} with brands {A=X} gives A^X:3, and a vendor absent from brands
	 * is written with customer null.
	 */
	private static String formatVendorCustomer(final Map<String, Integer> showProducts, final Map<String, String> brands)
	{
		final StringBuilder vendorCustomer = new StringBuilder();

		if (showProducts == null || brands == null)
		{
			return vendorCustomer.toString();
		}

		for (final Map.Entry<String, Integer> product : showProducts.entrySet())
		{
			final String vendor = product.getKey();
			final Integer numShows = product.getValue();

			if (vendorCustomer.length() > 0)
			{
				vendorCustomer.append(", ");
			}

			final String customer = brands.get(vendor);
			vendorCustomer.append(vendor).append("^").append(customer).append(":").append(numShows);
		}
		return vendorCustomer.toString();
	}
}
