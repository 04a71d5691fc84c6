/*
 * Supplies the AI recommendation list sorted by beauty mode and turns a tap on any item into
 * selecting and applying every item. getProductsForMode loads the recommended products and orders
 * them with ModeOrderComparator, so eye shadow comes first, then lipstick, then blush. The trigger
 * listener set on productAdapter records each item's palette id in appliedProducts, selects all
 * positions and then applies effects as a recommendation. clearViewCache runs after the base
 * onDestroyView.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode

/**
 * AI 推荐产品列表面板
 *
 * 职责：按眼影、唇色、腮红的顺序排列推荐产品，处理列表点击事件
 */
class AiProductListPanel : AiProductBasePanel() {

    private var cache: HashMap<Any, Any>? = null

    override fun getProductsForMode(): List<AIProductAdapter.ProductItem> {
        // The array order is the sort order; a mode not in it gets index -1 in the comparator and
        // sorts ahead of eye shadow.
        val modes = arrayOf(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK, BeautyMode.BLUSH)
        val items = loadRecommendedProducts() as MutableList<AIProductAdapter.ProductItem>
        items.sortWith(ModeOrderComparator(modes))
        return items
    }

    private class ModeOrderComparator(private val modes: Array<BeautyMode>) : Comparator<AIProductAdapter.ProductItem> {
        override fun compare(p1: AIProductAdapter.ProductItem, p2: AIProductAdapter.ProductItem): Int {
            return compareProducts(p1, p2)
        }


        private fun compareProducts(p1: AIProductAdapter.ProductItem, p2: AIProductAdapter.ProductItem): Int {
            val i1 = modes.indexOf(p1.beautyMode)
            val i2 = modes.indexOf(p2.beautyMode)
            // Example: eye shadow (0) against blush (2) gives -1, so eye shadow goes first; two
            // items of one mode give 0 and keep their loaded order, since sortWith is stable.
            return if (i1 > i2) 1 else (if (i1 < i2) -1 else 0)
        }
    }

    override fun setProductTriggerListener() {
        productAdapter?.setTriggerListener(object : ViewHolderFactories.ItemTriggerListener {
            override fun onTrigger(holder: ViewHolderFactories.BaseViewHolder): Boolean {
                val selectedSize = productAdapter?.getSelectedPositions()?.size
                // When every item is already selected, the tap only consumes the event.
                if (selectedSize == productAdapter?.itemCount) {
                    return true
                }
                val positions = mutableListOf<Int>()
                for (i in 0 until productAdapter!!.itemCount) {
                    positions.add(i)
                    val productItem = productAdapter?.getItemAt(i)
                    var paletteId = productItem?.paletteId
                    if (paletteId == null) paletteId = ""
                    // Missing or empty palette ids are skipped, and each id is added once, so
                    // repeated taps add no duplicates.
                    if (paletteId.isNotEmpty() && !appliedProducts.contains(paletteId)) {
                        appliedProducts.add(paletteId)
                    }
                }
                if (!CollectionUtils.isEmpty(productAdapter!!.getSelectedPositions())) {
                    if (productAdapter!!.getSelectedPositions().size >= positions.size) {
                        return true
                    }
                }
                productAdapter!!.selectPositions(positions)
                applyEffects(isRecommendation = true)
                setPerfectColorSelected(false)
                return true
            }
        })
    }

    override val isPatternButtonVisible: Boolean = false

    override fun clearViewCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
