/*
 * Finds which makeup shades match a detected skin colour and keeps the results in process-wide
 * maps for the UI to read. fetchBestMatchPairs loads the skin-toner skus on the io scheduler. For
 * each sku, flattenSkuItems turns its palettes into colour entries, sortPaletteDatas orders them
 * through the shared Venus model, and getBestMatchAndNeighbors labels the best match and its
 * cooler, lighter, darker and warmer neighbours. Skus with a best match have their
 * item-to-category map stored in skuShadeMaps, which getItemCategoriesForSku reads. A second path,
 * through groupShades, filterByPantoneColor and saveMatch, ranks colours by a CIE76 delta E
 * computed here and records matches in matchedItems and skuItemCategories; reset clears all of
 * this state.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility

import android.support.v4.graphics.ColorUtils
import android.text.TextUtils
import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.VenusModelManager
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.RecommendedProduct
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeCandidate
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeFinderMatch
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeFinderPaletteData
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuQuery
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SupportedMode
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit
import com.pf.common.PfCommons
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.SkuBeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import com.pf.ymk.shadefinder.ShadeNeighborResult
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.concurrent.Callable

/**
 * All state and methods live in the companion, so callers use them statically; the instance itself
 * has no members besides the nested types.
 */
class ShadeFinderUtils {

    companion object {

        /**
         * Item guid to its categories, filled by addItemCategory and saveMatch; each list keeps
         * insertion order and may hold the same category twice.
         */
        private val skuItemCategories: MutableMap<String, MutableList<ShadeFinderCategory>> = LinkedHashMap()
        /**
         * Sku guid to that sku's item-guid-to-categories map; toSkuPair fills it and fetchSkus
         * clears it before each run.
         */
        private val skuShadeMaps: MutableMap<String, Map<String, List<ShadeFinderCategory>>> = LinkedHashMap()

        /**
         * Keeps the first map stored for a sku; a later call with the same guid is ignored until
         * skuShadeMaps is cleared by reset or fetchSkus.
         */
        fun putSkuShadeMap(skuGuid: String, shadeFinderMap: Map<String, List<ShadeFinderCategory>>) {
            if (!skuShadeMaps.containsKey(skuGuid)) {
                skuShadeMaps[skuGuid] = shadeFinderMap
            }
        }

        @JvmStatic
        fun getItemCategoriesForSku(skuGuid: String, skuItemGuid: String): List<ShadeFinderCategory> {
            // Falls back to a single NONE when the sku is unknown, its map is empty, the item is
            // absent or its list is empty, so callers never get an empty list; a found list is
            // returned as a copy made by toList.
            return if (skuShadeMaps.containsKey(skuGuid)) {
                val shadeMap = skuShadeMaps[skuGuid]
                if (!CollectionUtils.isEmpty(shadeMap) && shadeMap!!.containsKey(skuItemGuid)) {
                    val list = shadeMap[skuItemGuid]
                    if (!CollectionUtils.isEmpty(list)) list!!.toList() else java.util.Collections.singletonList(ShadeFinderCategory.NONE)
                } else {
                    java.util.Collections.singletonList(ShadeFinderCategory.NONE)
                }
            } else {
                java.util.Collections.singletonList(ShadeFinderCategory.NONE)
            }
        }

        @JvmStatic
        fun hasSkuShadeMaps(): Boolean {
            // Because fetchSkus clears the map first, this reads false from the start of a run
            // until toSkuPair stores the first map.
            return !CollectionUtils.isEmpty(skuShadeMaps)
        }

        fun getSkuItemCategories(): Map<String, List<ShadeFinderCategory>> {
            // Returns the live map itself, so later changes by addItemCategory or
            // clearItemCategories show through it.
            return skuItemCategories
        }

        fun addItemCategory(skuItemGuid: String, shadeCategory: ShadeFinderCategory) {
            val categories = skuItemCategories[skuItemGuid]
            // An absent key and a stored empty list are both treated as new and get a fresh
            // one-element list; otherwise the category is appended even if it is already present.
            if (CollectionUtils.isEmpty(categories)) {
                skuItemCategories.put(skuItemGuid, mutableListOf(shadeCategory))
            } else {
                categories?.add(shadeCategory)
            }
        }

        @JvmStatic
        fun getItemCategories(skuItemGuid: String): List<ShadeFinderCategory> {
            // Same fallback as getItemCategoriesForSku: an unknown item or an empty list gives a
            // single NONE.
            return if (skuItemCategories.containsKey(skuItemGuid)) {
                val categories = skuItemCategories[skuItemGuid]
                if (!CollectionUtils.isEmpty(categories)) categories!!.toList() else java.util.Collections.singletonList(ShadeFinderCategory.NONE)
            } else {
                java.util.Collections.singletonList(ShadeFinderCategory.NONE)
            }
        }

        @JvmStatic
        fun getItemLabel(skuItemGuid: String): String {
            return if (skuItemCategories.containsKey(skuItemGuid)) {
                val categories = skuItemCategories[skuItemGuid]
                if (!CollectionUtils.isEmpty(categories)) {
                    // Pairs are tested in a fixed order, so an item holding DARKER, COOLER and
                    // WARMER gets the darker-cooler label. With no pair, e.g. [BEST_MATCH,
                    // COOLER], the first category's own string is used.
                    when {
                        categories!!.containsAll(listOf(ShadeFinderCategory.DARKER, ShadeFinderCategory.COOLER)) ->
                            PfCommons.getApplication().getString(R.string.shade_finder_category_darker_cooler)
                        categories.containsAll(listOf(ShadeFinderCategory.DARKER, ShadeFinderCategory.WARMER)) ->
                            PfCommons.getApplication().getString(R.string.shade_finder_category_darker_warmer)
                        categories.containsAll(listOf(ShadeFinderCategory.LIGHTER, ShadeFinderCategory.COOLER)) ->
                            PfCommons.getApplication().getString(R.string.shade_finder_category_lighter_cooler)
                        categories.containsAll(listOf(ShadeFinderCategory.LIGHTER, ShadeFinderCategory.WARMER)) ->
                            PfCommons.getApplication().getString(R.string.shade_finder_category_lighter_warmer)
                        else ->
                            PfCommons.getApplication().getString(categories[0].getStringResource())
                    }
                } else {
                    ""
                }
            } else {
                ""
            }
        }

        fun clearItemCategories() {
            skuItemCategories.clear()
        }

        /**
         * Scans in insertion order and returns the first item guid whose list holds the category,
         * or an empty string when none does.
         */
        fun getSkuItemForCategory(shadeCategory: ShadeFinderCategory): String {
            for ((key, value) in skuItemCategories) {
                if (value.contains(shadeCategory)) {
                    return key
                }
            }

            return ""
        }

        /**
         * Largest colour difference (CIE76 delta E) that still counts as a match; the same bound
         * getBestMatchAndNeighbors keeps neighbours by.
         */
        private const val MATCH_DELTA_E = 3f

        /**
         * Item guid to sku guid of every match saved since the last reset, in the order saved.
         */
        private val matchedItems: MutableMap<String, String> = LinkedHashMap()

        /**
         * Colour difference of two colours as the CIE76 delta E: the distance of the two in the
         * CIELAB space. Alpha is ignored.
         */
        private fun colorDistance(colorA: Int, colorB: Int): Float {
            // Both colours are forced opaque before conversion. For example, black 0xFF000000 and
            // white 0xFFFFFFFF map to L* 0 and 100 with a* and b* near 0, giving a distance of
            // about 100.
            val labA = DoubleArray(3)
            val labB = DoubleArray(3)
            ColorUtils.colorToLAB(colorA or 0xFF000000.toInt(), labA)
            ColorUtils.colorToLAB(colorB or 0xFF000000.toInt(), labB)
            return ColorUtils.distanceEuclidean(labA, labB).toFloat()
        }

        /**
         * One entry per product item, in list order, compared by its first colour. The entries
         * belong to the perfect sku, as in flattenPalettes.
         */
        fun toPaletteData(items: List<YMKPrimitiveData.ProductDataItem>): List<ShadeFinderPaletteData> {
            return items.map {
                val colors = it.colorValues
                // An item without colours gets colour 0 instead of being skipped, and every entry
                // gets paletteIndex 0.
                ShadeFinderPaletteData(SkuManager2.PERFECT_METADATA, it, 0, if (colors.isEmpty()) 0 else colors[0].color)
            }
        }

        /**
         * Measures each palette against the colour searched for (the nearest of its colours counts;
         * a palette without colours keeps Float.MAX_VALUE) and returns them nearest first, with
         * paletteIndex set to that rank.
         */
        fun groupShades(colorValue: Int, paletteDatas: List<ShadeFinderPaletteData>): List<ShadeFinderPaletteData> {
            for (data in paletteDatas) {
                // The nearest colour of each palette counts: a palette at deltas 6.0 and 1.5 gets
                // distance 1.5. Distance is written onto the passed objects, so the input entries
                // change too.
                data.distance = data.colors.map { colorDistance(colorValue, it) }.minOrNull() ?: Float.MAX_VALUE
            }
            // sortedBy is stable, so equal distances keep input order. For example, distances 5.2,
            // 1.1 and MAX become rank 0 for 1.1, rank 1 for 5.2 and rank 2 for the colourless
            // palette.
            val sorted = paletteDatas.sortedBy { it.distance }
            sorted.forEachIndexed { index, data -> data.paletteIndex = index }
            return sorted
        }

        /**
         * One candidate per palette of the series that has a colour, compared by its first colour.
         */
        fun getShadeCandidates(series: SkuMetadata, palettes: List<YMKPrimitiveData.Palette>): List<ShadeCandidate> {
            val candidates = ArrayList<ShadeCandidate>()
            for (palette in palettes) {
                val colors = palette.colorValues
                if (CollectionUtils.isEmpty(colors)) {
                    Log.d("ShadeFinderUtils", "[getShadeCandidates] Skip palette=\"" + palette.guid + "\" since it has no color.")
                    continue
                }
                // Only the first colour represents the palette; its other colours are never
                // compared.
                candidates.add(ShadeCandidate(series.skuGuid, palette.guid, colors[0].color))
            }
            return candidates
        }

        /**
         * Keeps the candidates whose colour is within MATCH_DELTA_E of the detected colour, nearest
         * first.
         */
        fun filterByPantoneColor(pantoneColor: Int, candidates: List<ShadeCandidate>): List<ShadeCandidate> {
            // With MATCH_DELTA_E at 3, candidates at 2.0, 4.5 and 0.8 come back as the 0.8 one,
            // then the 2.0 one; a distance of exactly 3 is kept.
            return candidates.map { Pair(it, colorDistance(pantoneColor, it.color)) }
                    .filter { it.second <= MATCH_DELTA_E }
                    .sortedBy { it.second }
                    .map { it.first }
        }

        fun toRecommendedProducts(candidates: List<ShadeCandidate>): List<RecommendedProduct> {
            // Keeps candidate order, so the nearest-first order from filterByPantoneColor carries
            // into the products.
            return candidates.map { RecommendedProduct(it.skuGuid, it.itemGuid) }
        }

        /**
         * Remembers a matched item of a sku. Matches are saved nearest first, so the first item
         * saved after a reset is the best match.
         */
        fun saveMatch(itemGuid: String, skuGuid: String) {
            // An item saved twice keeps the sku from its first save.
            if (!matchedItems.containsKey(itemGuid)) {
                matchedItems[itemGuid] = skuGuid
            }
            // Only the first item saved since the last reset or clearItemCategories becomes
            // BEST_MATCH; later items are recorded in matchedItems only.
            if (TextUtils.isEmpty(getSkuItemForCategory(ShadeFinderCategory.BEST_MATCH))) {
                addItemCategory(itemGuid, ShadeFinderCategory.BEST_MATCH)
            }
        }

        /**
         * The item guid of the best match, or "" when nothing matched.
         */
        fun getSelectedColorCode(): String {
            // Reads skuItemCategories, so clearItemCategories empties this result even though
            // matchedItems keeps its entries.
            return getSkuItemForCategory(ShadeFinderCategory.BEST_MATCH)
        }

        /**
         * The sku guid of the best match, or "" when nothing matched.
         */
        fun getCurrentSkuGuid(): String {
            // Falls back to an empty string when the best-match item has no entry in matchedItems,
            // e.g. when BEST_MATCH was set through addItemCategory directly.
            return matchedItems[getSelectedColorCode()] ?: ""
        }

        fun getSkuSeriesImagePath(sku: SkuMetadata, mode: SkuBeautyMode.FeatureMode): String {
            Log.d("ShadeFinderUtils", "[getSkuSeriesImagePath] sku: $sku")

            // Perfect skus use the perfect room image for the feature mode; other skus ask
            // SkuManager2 for the series image, passing whether the sku is on the SkuUnit2 white
            // list.
            return if (SkuManager2.isPerfect(sku)) {
                return SkuTemplateUtils.getPerfectRoomImage(mode)
            } else {
                return SkuManager2.getInstance().getSeriesImagePath(sku.skuGuid, SkuUnit2.isSkuWhiteListed(sku.skuGuid))
            }
        }

        @JvmStatic
        fun reset() {
            // Clears all three shared maps together so categories, per-sku maps and saved matches
            // stay in step, then puts the consultation camera mode back to DEFAULT.
            skuItemCategories.clear()
            skuShadeMaps.clear()
            matchedItems.clear()
            ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.DEFAULT)
        }

        fun flattenPalettes(palettes: List<YMKPrimitiveData.ProductDataItem>): List<ShadeFinderPaletteData> {
            Log.d("ShadeFinderUtils", "[flattenPalettes] Flatten all palettes. palettes#size()=" + palettes.size)

            val results = ArrayList<ShadeFinderPaletteData>()
            for (palette in palettes) {
                // Colours come from PanelDataCenter rather than from the item's own colorValues.
                val colors = PanelDataCenter.getMakeupColors(palette)
                if (CollectionUtils.isEmpty(colors)) {
                    Log.d("ShadeFinderUtils", "[flattenPalettes] Skip palette=\"" + palette.guid + "\" since it has no color.")
                    continue
                }

                // Each colour becomes its own entry, numbered from 0 within its palette: a palette
                // with three colours yields indices 0, 1 and 2, and the next palette starts again
                // at 0.
                var paletteIndex = 0
                for (color in colors) {
                    results.add(ShadeFinderPaletteData(SkuManager2.PERFECT_METADATA, palette, paletteIndex++, color.color))
                }
            }

            Log.d("ShadeFinderUtils", "[flattenPalettes] All palettes are flattened. palettes#size()=" + results.size)
            return results
        }

        fun flattenSkuItems(skuMetadata: SkuMetadata, palettes: List<YMKPrimitiveData.ProductDataItem>): List<ShadeFinderPaletteData> {
            Log.d("ShadeFinderUtils", "[flattenSkuItems] Flatten all palettes. palettes#size()=" + palettes.size)

            val results = ArrayList<ShadeFinderPaletteData>()
            for (palette in palettes) {
                // Palette colors are stored as hex strings keyed by palette id
                val paletteColor: String? = SkuManager2.getInstance().getColorString(skuMetadata.skuGuid, palette.guid, SkuUnit2.isSkuWhiteListed(skuMetadata.skuGuid))
                // Palettes whose colour string is missing or not valid hex are dropped without a
                // log. For example, "C0A080" parses to 12624000 (0xC0A080), and every kept entry
                // has paletteIndex 0.
                if (paletteColor != null) {
                    val colorValue: Int? = paletteColor.toIntOrNull(16)
                    if (colorValue != null) {
                        results.add(ShadeFinderPaletteData(skuMetadata, palette, 0, colorValue))
                    }
                }
            }
            return results
        }

        fun sortPaletteDatas(index: Int, paletteDatas: List<ShadeFinderPaletteData>): List<ShadeFinderPaletteData> {
            // An empty list returns early, so the model is never called with an empty colour
            // array.
            if (paletteDatas.isEmpty()) {
                Log.d("ShadeFinderUtils", "[sortPaletteDatas] paletteDatas is empty")
                return emptyList()
            }

            Log.d("ShadeFinderUtils", "[sortPaletteDatas] Collect color array for Venus. paletteDatas#size()=" + paletteDatas.size)
            val colors: IntArray = paletteDatas.map { it.color }.toIntArray()

            Log.d("ShadeFinderUtils", "[sortPaletteDatas] Get matching results.")
            // The entries are handed over as an array along with their colours in the same order,
            // so index i of colors belongs to entry i. A failed fetch throws, and the sort below
            // does not run.
            runVenusMatching(index, colors, paletteDatas.toTypedArray())

            Log.d("ShadeFinderUtils", "[sortPaletteDatas] paletteDatas=$paletteDatas")
            Log.d("ShadeFinderUtils", "[sortPaletteDatas] Sort data by order.")
            // Sorts by ascending paletteIndex. Since flattenSkuItems gives every entry 0, the
            // order only changes if the values differ after the model call; the input list itself
            // is left in place.
            val sortedPaletteDatas = paletteDatas.sortedWith(PaletteIndexComparator())

            Log.d("ShadeFinderUtils", "[sortPaletteDatas] sortedPaletteDatas=" + sortedPaletteDatas)
            Log.d("ShadeFinderUtils", "[sortPaletteDatas] Return result.")
            return sortedPaletteDatas
        }

        private fun runVenusMatching(index: Int, colors: IntArray, paletteDatas: Array<ShadeFinderPaletteData>) {
            val venus = VenusModelManager.getModel()

            // The mode is set and the result fetched under one lock on the shared model, so
            // another caller can't switch the mode between the two calls.
            synchronized(venus) {
                venus.setMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
                // A false return becomes a RuntimeException; inside fetchBestMatchPairs it ends
                // the Single with an error.
                if (!venus.fetchMatchingResult(index, colors, paletteDatas)) {
                    Log.e("ShadeFinderUtils", "Get shade finder matching result failed.")
                    throw RuntimeException("Can't get shade finder matching result.")
                }
            }
        }

        fun getBestMatchAndNeighbors(paletteDatas: List<ShadeFinderPaletteData>): List<ShadeFinderMatch> {
            if (paletteDatas.isEmpty()) {
                Log.d("ShadeFinderUtils", "[getBestMatchAndNeighbors] skuDatas is empty")
                return emptyList()
            }

            Log.d("ShadeFinderUtils", "[getBestMatchAndNeighbors] Collect color array for Venus. paletteDatas#size()=" + paletteDatas.size)
            val colors = IntArray(paletteDatas.size)
            val length = colors.size
            for (i in 0 until length) {
                colors[i] = paletteDatas[i].color
            }

            Log.d("ShadeFinderUtils", "[getBestMatchAndNeighbors] Get neighbor shade result.")
            // The colours go in the order of paletteDatas, so the indexes in result point back
            // into that list; n is always 0 here.
            val result: ShadeNeighborResult = getNeighborShadeResult(colors, 0)

            Log.d("ShadeFinderUtils", "[getBestMatchAndNeighbors] result=$result")

            val products: ArrayList<ShadeFinderMatch> = ArrayList()
            // An index below 0 means there is no neighbour of that kind. A neighbour is kept only
            // at delta E 3 or less: 2.9 and 3.0 pass, but 3.1 is dropped. The entry's deltaE is
            // overwritten with the neighbour's delta.
            if (result.cooler_item_index >= 0 && result.cooler_item_delta_e <= 3) {
                val bestDatas: ShadeFinderPaletteData = paletteDatas[result.cooler_item_index]
                bestDatas.deltaE = result.cooler_item_delta_e
                products.add(ShadeFinderMatch(bestDatas.skuItemGuid, bestDatas.palette, ShadeFinderCategory.COOLER))
            }

            if (result.lighter_item_index >= 0 && result.lighter_item_delta_e <= 3) {
                val bestDatas: ShadeFinderPaletteData = paletteDatas[result.lighter_item_index]
                bestDatas.deltaE = result.lighter_item_delta_e
                products.add(ShadeFinderMatch(bestDatas.skuItemGuid, bestDatas.palette, ShadeFinderCategory.LIGHTER))
            }

            // The first entry is taken as the best match without a new lookup, so callers must
            // pass the list already ordered, as sortPaletteDatas does; its deltaE is whatever the
            // entry already holds.
            val bestDatas: ShadeFinderPaletteData = paletteDatas[0]
            if (bestDatas.deltaE <= 3) {
                products.add(ShadeFinderMatch(bestDatas.skuItemGuid, bestDatas.palette, ShadeFinderCategory.BEST_MATCH))
            }

            // Matches are added as cooler, lighter, best match, darker, warmer; toSkuPair takes
            // the sku guid from whichever comes first.
            if (result.darker_item_index >= 0 && result.darker_item_delta_e <= 3) {
                val bestDatas: ShadeFinderPaletteData = paletteDatas[result.darker_item_index]
                bestDatas.deltaE = result.darker_item_delta_e
                products.add(ShadeFinderMatch(bestDatas.skuItemGuid, bestDatas.palette, ShadeFinderCategory.DARKER))
            }
            if (result.warmer_item_index >= 0 && result.warmer_item_delta_e <= 3) {
                val bestDatas: ShadeFinderPaletteData = paletteDatas[result.warmer_item_index]
                bestDatas.deltaE = result.warmer_item_delta_e
                products.add(ShadeFinderMatch(bestDatas.skuItemGuid, bestDatas.palette, ShadeFinderCategory.WARMER))
            }

            Log.d("ShadeFinderUtils", "[getBestMatchAndNeighbors] Return result. products=$products")
            return products
        }

        private fun getNeighborShadeResult(colors: IntArray, n: Int): ShadeNeighborResult {
            val venus = VenusModelManager.getModel()
            val result = ShadeNeighborResult()

            synchronized(venus) {
                // Locked on the shared model like runVenusMatching; a false return throws instead
                // of returning an empty result.
                if (!venus.fetchNeighborShadeResult(colors, n, result)) {
                    Log.e("ShadeFinderUtils", "Get shade finder neighbor shade result failed.")
                    throw RuntimeException("Can't get shade finder neighbor shade result.")
                }
            }

            return result
        }

        /**
         * Emits the sku guid and the item guid of the first sku with a best match, or two empty
         * strings when none has one. The whole scan, including the model calls, runs on the io
         * scheduler, and a thrown exception reaches the subscriber as onError.
         */
        fun fetchBestMatchPairs(index: Int): Single<Pair<String, String>> {
            return Single.fromCallable<List<SkuMetadata>>(SkuListCallable)
                    .map(SkuPairMapper(index))
                    .subscribeOn(Schedulers.io())
        }

        /**
         * Returns the first key, in map order, whose categories include BEST_MATCH.
         */
        private fun getBestMatchKey(map: Map<String, List<ShadeFinderCategory>>): String {
            for ((key, value) in map) {
                if (value.contains(ShadeFinderCategory.BEST_MATCH)) {
                    return key
                }
            }

            return ""
        }

        /**
         * True when any item in the map has BEST_MATCH.
         */
        private fun hasBestMatch(map: Map<String, List<ShadeFinderCategory>>): Boolean {
            val bestMatch = LinkedHashMap<String, List<ShadeFinderCategory>>()
            for ((key, value) in map) {
                if (value.contains(ShadeFinderCategory.BEST_MATCH)) {
                    bestMatch[key] = value
                }
            }

            return !CollectionUtils.isEmpty(bestMatch)
        }

        private object SkuListCallable : Callable<List<SkuMetadata>> {
            override fun call(): List<SkuMetadata> {
                return fetchSkus()
            }

            private fun fetchSkus(): List<SkuMetadata> {
                // Clearing here, before the query, makes each run rebuild skuShadeMaps and the
                // white list from scratch; otherwise putSkuShadeMap would keep maps from an
                // earlier run.
                skuShadeMaps.clear()
                SkuUnit2.clearWhiteList()
                return SkuManager2.getInstance().getSkus(SkuQuery.Builder()
                        .setFeatureType(BeautyMode.SKIN_TONER.featureType.toString())
                        .setSupportedModes(SupportedMode.MODES)
                        .setShowNonDeleted(SkuUnit2.isNonDeletedSkuShown())
                        .build())
            }

        }

        class PaletteIndexComparator : Comparator<ShadeFinderPaletteData> {
            /**
             * Ascending by paletteIndex, so rank 0 sorts first.
             */
            override fun compare(a: ShadeFinderPaletteData, b: ShadeFinderPaletteData): Int = compareValues<Int>(a.paletteIndex, b.paletteIndex)
        }

        private class SkuPairMapper(private val index: Int): Function<List<SkuMetadata>, Pair<String, String>> {
            override fun apply(skus: List<SkuMetadata>): Pair<String, String> {
                return toSkuPair(skus)
            }

            private fun toSkuPair(skus: List<SkuMetadata>): Pair<String, String> {
                var selectedSkuId = ""
                var selectedMatchShade = ""
                // Counts skus that produced a best match; only the first of them sets the returned
                // pair.
                var tempIndex = 0

                if (!CollectionUtils.isEmpty(skus)) {
                    for (metadata in skus) {
                        val skuPalettes = ArrayList<String>()

                        // Non-perfect skus list palettes by their own guid; the perfect sku uses
                        // the skin toner feature's palette ids.
                        if (!SkuManager2.isPerfect(metadata)) {
                            val palettes = PanelDataCenter.getPaletteIds(metadata.skuGuid, emptyList<String>())
                            skuPalettes.addAll(palettes)
                        } else {
                            val palettes = PanelDataCenter.getFeaturePaletteIds(BeautyMode.SKIN_TONER, 1)
                            skuPalettes.addAll(palettes)
                        }

                        val palettes = ArrayList<YMKPrimitiveData.ProductDataItem>()
                        for (palette in skuPalettes) {
                            // Filtered palettes never reach the colour lookup.
                            if (!SkuUnit2.isPaletteFiltered(palette, SkuManager2.isPerfect(metadata))) {
                                val newPalette = PanelDataCenter.getPalette(palette)
                                palettes.add(newPalette)
                            }
                        }

                        val skuDatas = flattenSkuItems(metadata, palettes)
                        // Each sku is matched on its own: sorting and the neighbour search only
                        // see that sku's palettes.
                        val sortedPaletteDatas = sortPaletteDatas(index, skuDatas)

                        val shadeFinderMap: MutableMap<String, MutableList<ShadeFinderCategory>> = LinkedHashMap()
                        val shadeFinderResults = getBestMatchAndNeighbors(sortedPaletteDatas)
                        for (shadeFinderMatch in shadeFinderResults) {
                            val categories = shadeFinderMap[shadeFinderMatch.skuItemGuid]
                            // Groups categories by item, so one item can end up with several, e.g.
                            // BEST_MATCH and COOLER; getItemCategoriesForSku later returns these
                            // lists.
                            if (CollectionUtils.isEmpty(categories)) {
                                shadeFinderMap[shadeFinderMatch.skuItemGuid] = mutableListOf(shadeFinderMatch.category)
                            }
                            else {
                                categories?.add(shadeFinderMatch.category)
                            }
                        }

                        // The sku guid comes from the first match; a sku with no match within
                        // delta E 3 gets none and is skipped.
                        val skuId = if (!CollectionUtils.isEmpty(shadeFinderResults)) shadeFinderResults[0].skuGuid else ""

                        if (!TextUtils.isEmpty(skuId)) {
                            if (hasBestMatch(shadeFinderMap)) {
                                if (tempIndex++ == 0) {
                                    selectedSkuId = skuId
                                    selectedMatchShade = getBestMatchKey(shadeFinderMap)
                                }

                                // Every sku with a best match is stored and white-listed, not just
                                // the selected one, so later lookups by sku and series image paths
                                // see all of them.
                                putSkuShadeMap(skuId, shadeFinderMap)
                                SkuUnit2.addSkuIdToWhiteList(skuId)
                            }
                        }
                    }
                }

                return Pair(selectedSkuId, selectedMatchShade)
            }
        }
    }

    /**
     * Each category carries a display string resource and an event name; NONE has neither and is
     * the placeholder returned when an item has no categories.
     */
    enum class ShadeFinderCategory constructor(private val stringRes: Int, val eventName: String) {
        COOLER(R.string.shade_finder_category_cooler, "cooler"),
        LIGHTER(R.string.shade_finder_category_lighter, "lighter"),
        BEST_MATCH(R.string.shade_finder_category_best_match, "recommended"),
        DARKER(R.string.shade_finder_category_darker, "darker"),
        WARMER(R.string.shade_finder_category_warmer, "warmer"),
        NONE(0, "");

        /**
         * Returns 0 for NONE.
         */
        fun getStringResource(): Int {
            return stringRes
        }
    }
}
