/*
 * Consumer for the SKU shade lookup that logs every emitted guid pair and stores each non-null
 * pair in a shared Ref, so the caller can read the last stored pair afterwards.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class SkuShadeResultConsumer(private val ref: Ref.ObjectRef<Pair<String, String>?>) : Consumer<Pair<String, String>?> {
    override fun accept(t: Pair<String, String>?) = logSkuShadeResult(t)

    private fun logSkuShadeResult(element: Pair<String, String>?) {
        Log.b("ShadeFinderCameraCtrl", "[getAllSkusShadeResult] - guidAndItemGuid pair is: $element")
        // A null pair is only logged and leaves any earlier stored pair in the ref.
        if (element != null) {
            ref.element = element
            Log.b("ShadeFinderCameraCtrl", "[getAllSkusShadeResult] - used sku guid: ${ref.element!!.first} with sku item guid: ${ref.element!!.second}")
        }
    }
}
