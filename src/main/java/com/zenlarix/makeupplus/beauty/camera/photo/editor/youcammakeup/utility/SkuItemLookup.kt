/*
 * Builds a SkuItemInfo, which is SKU metadata plus display strings, for a SKU item guid under a
 * beauty mode. resolve fetches metadata from SkuManager2 and then fills in item name, product
 * name, brand and feature type. It does this only when the metadata's sku guid is neither
 * "Perfect" nor empty and the item guid is not empty; otherwise all four strings are empty. The
 * item name comes from the palette title first, and falls back to per-mode lookups in
 * resolveByCategory. Those lookups read palette or product template rows from the database, or ask
 * SkuManager. perfectInfo is a ready-made instance with empty strings over SkuManager2's perfect
 * metadata.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility

import android.text.TextUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.palette.PaletteInfoQuery
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.ProductTemplateQuery
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.item.LocalizedNames
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.template.PaletteInfo
import com.pf.ymk.template.ProductTemplate
import com.google.gson.Gson

/**
 * A lookup type that can retrieve SKU info object using sku item guid.
 */
class SkuItemLookup {

    companion object SkuItemResolver {
        @JvmStatic
        fun resolve(beautyMode: BeautyMode, skuItemGuid: String): SkuItemInfo {
            // The mode's featureType string and SkuUnit2's whitelist are passed through to the
            // metadata lookup.
            val skuMetadata: SkuMetadata = SkuManager2.getInstance().getSkuMetadata(beautyMode.featureType.toString(), skuItemGuid, SkuUnit2.getWhiteList())
            val skuGuid: String = skuMetadata.skuGuid

            val itemName: String
            val productName: String
            val brandName: String
            val featureType: String
            // All three checks must pass; with skuGuid "Perfect" or an empty item guid, the result
            // still carries the fetched metadata but every display string is empty.
            if ("Perfect" != skuGuid && !TextUtils.isEmpty(skuGuid) && !TextUtils.isEmpty(skuItemGuid)) {
                featureType = beautyMode.featureType.toString()
                val name: String = SkuManager2.getInstance().getPaletteTitle(skuGuid, skuItemGuid, SkuUnit2.isSkuWhiteListed(skuGuid))
                // An empty palette title falls back to the category lookup, which can itself
                // return an empty string.
                itemName = if (TextUtils.isEmpty(name)) {
                    resolveByCategory(beautyMode, skuGuid, skuItemGuid)
                } else {
                    name
                }

                productName = resolveDisplayName(skuMetadata)

                brandName = skuMetadata.vendor
            } else {
                featureType = ""
                itemName = ""
                productName = ""
                brandName = ""
            }

            return SkuItemInfo(skuMetadata, itemName, productName, brandName, featureType)
        }

        /**
         * Color modes take the palette's color number, accessory modes take the template's
         * localized name, and every other mode asks SkuManager for a title; the FACE_CONTOUR group
         * and the else branch make the same call.
         */
        private fun resolveByCategory(mode: BeautyMode, skuGuid: String, skuItemGuid: String): String {
            var resolveGuid: String
            when (mode) {
                BeautyMode.BLUSH,
                BeautyMode.SKIN_TONER,
                BeautyMode.EYE_LINES,
                BeautyMode.EYE_LASHES,
                BeautyMode.EYE_BROW,
                BeautyMode.LIP_STICK,
                BeautyMode.HAIR_DYE -> resolveGuid = resolveColorNumber(skuItemGuid)

                BeautyMode.WIG,
                BeautyMode.EYE_WEAR,
                BeautyMode.HAIR_BAND,
                BeautyMode.NECKLACE,
                BeautyMode.EARRINGS,
                BeautyMode.HAT -> resolveGuid = resolveFeatureName(skuItemGuid)

                BeautyMode.FACE_CONTOUR,
                BeautyMode.EYE_SHADOW,
                BeautyMode.EYE_CONTACT -> resolveGuid = SkuManager.getInstance().findTitle(skuGuid, skuItemGuid, SkuUnit2.isSkuWhiteListed(skuGuid))

                else -> resolveGuid = SkuManager.getInstance().findTitle(skuGuid, skuItemGuid, SkuUnit2.isSkuWhiteListed(skuGuid))
            }
            return resolveGuid
        }

        /**
         * For example, an empty productName with name "Matte" gives "Matte"; the short name is not
         * checked, so the result can still be empty.
         */
        private fun resolveDisplayName(metadata: SkuMetadata): String {
            val skuLongName = metadata.productName
            // Fall back to the short name when no long name is set.
            return if (TextUtils.isEmpty(skuLongName)) metadata.name else skuLongName
        }

        private fun resolveColorNumber(guid: String): String {
            // A missing palette row yields an empty string instead of null.
            val info: PaletteInfo? = PaletteInfoQuery.query(AppContext.getDatabase(), guid)
            return if (info == null) "" else info.colorNumber
        }

        private fun resolveFeatureName(guid: String): String {
            val template: ProductTemplate? = ProductTemplateQuery.query(AppContext.getDatabase(), guid)
            return if (template != null)
                // The template's name field is parsed as JSON into LocalizedNames, and the locale
                // text is read through PanelDataCenter.LocalizedText; a missing template yields an
                // empty string.
                PanelDataCenter.LocalizedText(Gson().fromJson(template.name, LocalizedNames::class.java)).localeText
            else
                ""
        }
    }

    /**
     * Display strings are empty rather than null whenever they could not be resolved.
     */
    class SkuItemInfo(val metadata: SkuMetadata, val itemName: String, val productName: String, val brandName: String, val featureType: String) {
        companion object {
            /**
             * A single shared instance, created when the companion is first initialized.
             */
            @JvmField
            val perfectInfo = SkuItemInfo(SkuManager2.PERFECT_METADATA, "", "", "", "")
        }
    }
}
