/*
 * Fills a map with a fixed face_detected operation, the detection time and a yes/no shade match,
 * then builds an event that copies the map over the base params and sends it; the setters chain
 * and may be skipped.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry

class YMKShadeFinderLivecamEvent private constructor(builder: Builder) : FlurryEvent("YMK_ShadeFinder_Livecam", "2") {
    init {
        val params = createBaseParams()
        params.putAll(builder.params)
        setParams(params)
    }

    class Builder {
        val params: MutableMap<String, String>
        private var detectedTime = 0
        private var matchedShade = false
        fun setDetectedTime(detectedTime: Int): Builder {
            this.detectedTime = detectedTime
            return this
        }

        fun setMatchedShade(matchedShade: Boolean): Builder {
            this.matchedShade = matchedShade
            return this
        }

        fun send() {
            params["operation"] = "face_detected"
            // Unset fields are still sent: detected_time goes out as "0" and matched_shade as
            // yesNo(false).
            params["detected_time"] = detectedTime.toString()
            params["matched_shade"] = FlurryEvent.yesNo(matchedShade)
            YMKShadeFinderLivecamEvent(this).send()
        }

        init {
            params = HashMap()
        }
    }

    companion object
}
