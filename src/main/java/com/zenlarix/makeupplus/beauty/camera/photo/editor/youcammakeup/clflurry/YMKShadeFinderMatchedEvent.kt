/*
 * Reports a foundation shade-finder result. A Builder holds the operation, the matched count, the
 * skin tone code and one item guid per shade direction, and send copies them into its params map
 * before building and sending the event. The event's init puts the builder params after the base
 * params, so a builder key replaces a base key of the same name. The companion routes a sku item
 * guid to the setter for each shade category it falls in, so one item may fill several guid slots.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry

import android.text.TextUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils.ShadeFinderCategory
import com.pf.common.utility.Log

class YMKShadeFinderMatchedEvent private constructor(builder: Builder) : FlurryEvent("YMK_ShadeFinder_Matched", "3") {
    init {
        val params = createBaseParams()
        params.putAll(builder.params)
        setParams(params)
    }

    /**
     * Each constant carries the string sent as the operation value; putOperation writes it under
     * the "operation" key, replacing any earlier value.
     */
    enum class Operation(private val value: String) {
        MATCHED_SHOW("matched_show"),
        NO_MATCHED_SHOW("no_matched_show");

        fun putOperation(params: MutableMap<String, String>) {
            params["operation"] = value
        }
    }

    class Builder(private val operation: Operation) {
        val params: MutableMap<String, String>
        /**
         * The count defaults to 0 and is always sent, as is the skin tone code, even when it is
         * left empty.
         */
        private var shadeMatchedNum = 0
        private var skintoneColorCode: String = ""
        private var coolerItemGuid: String = ""
        private var lighterItemGuid: String = ""
        private var recommendedItemGuid: String = ""
        private var darkerItemGuid: String = ""
        private var warmerItemGuid: String = ""
        fun setShadeMatchedNum(shadeMatchedNum: Int): Builder {
            this.shadeMatchedNum = shadeMatchedNum
            return this
        }

        fun setSkintoneColorCode(skintoneColorCode: String): Builder {
            this.skintoneColorCode = skintoneColorCode
            return this
        }

        fun setCoolerItemGuid(coolerItemGuid: String): Builder {
            this.coolerItemGuid = coolerItemGuid
            return this
        }

        fun setLighterItemGuid(lighterItemGuid: String): Builder {
            this.lighterItemGuid = lighterItemGuid
            return this
        }

        fun setRecommendedItemGuid(recommendedItemGuid: String): Builder {
            this.recommendedItemGuid = recommendedItemGuid
            return this
        }

        fun setDarkerItemGuid(darkerItemGuid: String): Builder {
            this.darkerItemGuid = darkerItemGuid
            return this
        }

        fun setWarmerItemGuid(warmerItemGuid: String): Builder {
            this.warmerItemGuid = warmerItemGuid
            return this
        }

        fun send() {
            operation.putOperation(params)
            params["feature"] = "foundation"
            params["shade_matched_num"] = shadeMatchedNum.toString()
            params["skintone_color_code"] = skintoneColorCode
            // item guids are reported only when set
            if (!TextUtils.isEmpty(coolerItemGuid)) {
                params["cooler_item_guid"] = coolerItemGuid
            }
            if (!TextUtils.isEmpty(lighterItemGuid)) {
                params["lighter_item_guid"] = lighterItemGuid
            }
            if (!TextUtils.isEmpty(recommendedItemGuid)) {
                params["recommended_item_guid"] = recommendedItemGuid
            }
            if (!TextUtils.isEmpty(darkerItemGuid)) {
                params["darker_item_guid"] = darkerItemGuid
            }
            if (!TextUtils.isEmpty(warmerItemGuid)) {
                params["warmer_item_guid"] = warmerItemGuid
            }
            YMKShadeFinderMatchedEvent(this).send()
        }

        init {
            params = HashMap()
        }
    }

    companion object {
        /**
         * Picks the guid setter that matches the category; for example, COOLER fills
         * cooler_item_guid. Any other category only logs at debug level and leaves the builder
         * unchanged. A later call for the same category overwrites the earlier guid.
         */
        fun setItemGuidForCategory(builder: Builder, shadeFinderCategory: ShadeFinderCategory, skuItemGuid: String) {
            when (shadeFinderCategory) {
                ShadeFinderCategory.BEST_MATCH -> builder.setRecommendedItemGuid(skuItemGuid)
                ShadeFinderCategory.COOLER -> builder.setCoolerItemGuid(skuItemGuid)
                ShadeFinderCategory.DARKER -> builder.setDarkerItemGuid(skuItemGuid)
                ShadeFinderCategory.WARMER -> builder.setWarmerItemGuid(skuItemGuid)
                ShadeFinderCategory.LIGHTER -> builder.setLighterItemGuid(skuItemGuid)
                else -> Log.debug("YMKShadeFinderMatchedEvent", "no matched category")
            }
        }

        /**
         * Reports the matched item under each shade category it holds in its sku.
         */
        fun addMatchedProduct(builder: Builder, skuGuid: String, skuItemGuid: String) {
            // For example, if the lookup returns BEST_MATCH and LIGHTER for the sku item, the same
            // guid is set as both recommended_item_guid and lighter_item_guid; an empty result
            // sets nothing.
            for (category in ShadeFinderUtils.getItemCategoriesForSku(skuGuid, skuItemGuid)) {
                setItemGuidForCategory(builder, category, skuItemGuid)
            }
        }
    }
}
