/*
 * Creates the request for AI product recommendations on an image, plus the Gson converter that
 * parses the reply into ProductResponse. The static methods forward to one shared Factory. The
 * Factory's supplier builds a new UriBuilder from the recommendation URL on every get(). It adds
 * the image URL, the current brand id, the upload option, a fixed redis flag and the eye-shadow
 * flag. Callers pair createRequest, which sends, with createLoader, which decodes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests

import com.cyberlink.uma.internal.Unchecked
import com.google.gson.reflect.TypeToken
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductResponse
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UriBuilder
import java.util.Objects

object AiRecommendRequests {
    @JvmField
    val factory = Factory()
    private var tag = "GetAIRecommendProducts"
    /**
     * Sent as the upload_option parameter, and nothing in this object assigns it after
     * initialization.
     */
    private var uploadOption = "take_photo"

    init {
        tag = "GetAIRecommendProducts"
        uploadOption = "take_photo"
    }

    @JvmStatic
    fun getUploadOption(): String {
        return uploadOption
    }

    @JvmStatic
    fun getTag(): String {
        return tag
    }

    @JvmStatic
    fun createRequest(imageUrl: String, mainColorEyeShadow: Boolean): RequestProvider {
        return factory.createRequest(imageUrl, mainColorEyeShadow)
    }

    @JvmStatic
    fun createLoader(): ResponseConverter<ProductResponse> {
        return factory.createLoader()
    }

    class Factory {
        fun createRequest(imageUrl: String, mainColorEyeShadow: Boolean): RequestProvider {
            return AiRecommendSupplier(imageUrl, mainColorEyeShadow)
        }

        fun createLoader(): ResponseConverter<ProductResponse> {
            return ResponseConverter.GsonConverter(GsonResponse.GSON, AiRecommendTypeToken())
        }

        /**
         * The TypeToken subclass keeps the generic ProductResponse type at runtime so Gson knows
         * what to build.
         */
        private class AiRecommendTypeToken: TypeToken<ProductResponse>()

        private class AiRecommendSupplier(private val imageUrl: String,
                                          private val mainColorEyeShadow: Boolean) : RequestProvider {
            /**
             * Parameters are read when get() runs, so the brand id reflects the brand config
             * active at send time, not when the supplier was created.
             */
            override fun get(): UriBuilder {
                return UriBuilder(YMKNetworkAPI.getAIRecommendProductsUrl()).run {
                    // Any Throwable from adding parameters or looking up the brand config is
                    // rethrown unchecked, so get() needs no checked-exception declaration.
                    try {
                        addParam("imageUrl", imageUrl)
                        addParam("brandId", ConsultationModeUnit.getCurrentBrandConfig().getBrandId())
                        addParam("upload_option", getUploadOption())
                        addParam("redis", "true")
                        // The Boolean goes out as the text "true" or "false".
                        addParam("maincoloreyeshadow", mainColorEyeShadow.toString())
                    } catch (t: Throwable) {
                        throw Objects.requireNonNull(Unchecked.of(t))
                    }
                    // build() is called here only for the log line, and the builder itself is
                    // returned so the caller can finish it.
                    Log.d(tag, "GetAIRecommendProducts request url: ${build()}")
                    this
                }
            }
        }
    }
}
