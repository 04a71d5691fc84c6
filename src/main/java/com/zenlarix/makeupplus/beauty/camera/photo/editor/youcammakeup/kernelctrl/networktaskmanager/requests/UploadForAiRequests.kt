/*
 * Builds a signed multipart upload of an image file, plus a converter that parses the reply into
 * BrandResponseMapper. The static methods forward to one shared Factory. On each get(), the
 * supplier reads retention days and region from the current brand config, reads the file fully
 * into memory and asks S3UploadRequests for a new nonce. It signs the file name, the nonce, the
 * region and the ttl, and sends the nonce next to the signature. This replaces the caller-supplied
 * timestamp used by the other upload request.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests

import android.text.TextUtils
import com.cyberlink.uma.internal.Unchecked
import com.google.gson.reflect.TypeToken
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UriBuilder
import org.apache.commons.io.FileUtils
import java.io.File
import java.util.Objects

object UploadForAiRequests {
    @JvmField
    val factory = Factory()
    private var tag = "UploadForAI"

    init {
        tag = "UploadForAI"
    }

    @JvmStatic
    fun getTag(): String {
        return tag
    }

    @JvmStatic
    fun createUploadRequest(file: File): RequestProvider {
        return factory.createUploadRequest(file)
    }

    @JvmStatic
    fun getLoader(): ResponseConverter<BrandResponseMapper> {
        return factory.createLoader()
    }

    class Factory {
        fun createUploadRequest(file: File): RequestProvider {
            return UploadForAiSupplier(file)
        }

        fun createLoader(): ResponseConverter<BrandResponseMapper> {
            return ResponseConverter.GsonConverter(GsonResponse.GSON, UploadForAiTypeToken())
        }

        /**
         * The subclass keeps the BrandResponseMapper generic type available to Gson at runtime.
         */
        private class UploadForAiTypeToken: TypeToken<BrandResponseMapper>()

        private class UploadForAiSupplier(private val file: File) : RequestProvider {
            override fun get(): UriBuilder {
                // The brand config is queried on every get(), so values follow whichever brand is
                // active at send time.
                val ttl = ConsultationModeUnit.getCurrentBrandConfig().getPhotoOnSrvDays()
                val region = ConsultationModeUnit.getCurrentBrandConfig().getS3Region()
                return UriBuilder(YMKNetworkAPI.uploadForAIUrl()).run {
                    setContentType("multipart/form-data")

                    // A nonce is requested once per get() call and stored, so the signed value and
                    // the sent nonce parameter are the same string.
                    val nonce = S3UploadRequests.generateNonce()
                    try {
                        // The whole file is loaded as bytes, and failures here, along with those
                        // from the parameters below, are rethrown unchecked.
                        addPart("file", FileUtils.readFileToByteArray(file), "application/octet-stream", file.name)
                        addParam("ttl", ttl)
                        // An empty or null region is not sent as a parameter but is still passed
                        // into computeSignature.
                        if (!TextUtils.isEmpty(region)) {
                            addParam("region", region)
                        }
                        addParam("signature", S3UploadRequests.computeSignature(file.name, nonce, region, ttl.toString()))
                        addParam("nonce", nonce)
                    } catch (t: Throwable) {
                        throw Objects.requireNonNull(Unchecked.of(t))
                    }
                    // build() serves only the log line, and the builder itself is returned.
                    Log.d(tag, "UploadForAI request url: ${build()}")
                    this
                }
            }
        }
    }
}
