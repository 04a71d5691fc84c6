/*
 * Callable that turns each of a feature's item IDs into its product data item, keeping ID order,
 * so the activity can run the lookups on an I/O thread.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.pf.ymk.model.YMKPrimitiveData
import java.util.concurrent.Callable

internal class FeatureShadesCallable(private val feature: ShadeGroupFinderActivity.Feature) : Callable<List<YMKPrimitiveData.ProductDataItem>> {

    override fun call(): List<YMKPrimitiveData.ProductDataItem> {
        return feature.itemIds().map { return@map PanelDataCenter.getProductDataItem(it) }
    }
}
