/*
 * Collects the purchase result, the purchase id and a shared popup source into a map, then builds
 * an event whose init copies those entries over the base params before sending.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry

class YMKPopupSubscribeEvent(builder: Builder) : FlurryEvent("YMK_Popup_Subscribe", "2") {
    init {
        val params = createBaseParams()
        params.putAll(builder.params)
        setParams(params)
    }

    class Builder(private val purchaseSuccess: String, private val purchaseId: String?) {
        val params: MutableMap<String, String?>
        fun send() {
            params["purchase_success"] = purchaseSuccess
            params["purchase_id"] = purchaseId
            // This is read when send runs, so setSource must be called first; until then the
            // source is null.
            params["source"] = initialId
            YMKPopupSubscribeEvent(this).send()
        }

        init {
            params = HashMap()
        }
    }

    companion object {
        // source reported with the subscribe popup event
        private var initialId: String? = null

        @JvmStatic
        fun setSource(source: String) {
            initialId = source
        }
    }
}
