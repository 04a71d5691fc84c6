/*
 * Builds a signed multipart upload of an image file, plus a converter that parses the reply into
 * RecommendationList. The static methods forward to one shared Factory. On each get(), the
 * supplier reads retention days and region from the current brand config and loads the whole file
 * into memory. It then signs the file name, the caller's timestamp, the region and the ttl with
 * S3UploadRequests.computeSignature. The caller supplies the timestamp, and the same value is both
 * signed and sent.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests

import android.text.TextUtils
import com.cyberlink.uma.internal.Unchecked
import com.google.gson.reflect.TypeToken
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UriBuilder
import org.apache.commons.io.FileUtils
import java.io.File
import java.util.Objects

object UploadForAiBaRequests {
    @JvmField
    val factory = Factory()
    private var tag = "UploadForAIBA"

    init {
        tag = "UploadForAIBA"
    }

    @JvmStatic
    fun getTag(): String {
        return tag
    }

    @JvmStatic
    fun createUploadRequest(file: File, timestamp: Long): RequestProvider {
        return factory.createUploadRequest(file, timestamp)
    }

    @JvmStatic
    fun getLoader(): ResponseConverter<RecommendationList> {
        return factory.createLoader()
    }

    class Factory {
        fun createUploadRequest(file: File, timestamp: Long): RequestProvider {
            return UploadForAiBaSupplier(file, timestamp)
        }

        fun createLoader(): ResponseConverter<RecommendationList> {
            return ResponseConverter.GsonConverter(GsonResponse.GSON, UploadForAiBaTypeToken())
        }

        private class UploadForAiBaTypeToken: TypeToken<RecommendationList>()

        private class UploadForAiBaSupplier(private val file: File, private val timestamp: Long) : RequestProvider {
            override fun get(): UriBuilder {
                // Both brand values are read on every get(), so a brand switch between two calls
                // changes the ttl and region of the next request.
                val ttl = ConsultationModeUnit.getCurrentBrandConfig().getPhotoOnSrvDays()
                val region = ConsultationModeUnit.getCurrentBrandConfig().getS3Region()
                return UriBuilder(YMKNetworkAPI.uploadForAIBAUrl()).run {
                    setContentType("multipart/form-data")

                    try {
                        // The whole file is read into a byte array in memory, and an I/O failure
                        // is caught below and rethrown as an unchecked exception.
                        addPart("file", FileUtils.readFileToByteArray(file), "application/octet-stream", file.name)
                        addParam("ttl", ttl)
                        // The region parameter is left out when it is null or empty, yet the same
                        // value is still passed into computeSignature.
                        if (!TextUtils.isEmpty(region)) {
                            addParam("region", region)
                        }
                        // The ttl goes into the signature as text while the ttl parameter above
                        // carries the raw value.
                        addParam("signature", S3UploadRequests.computeSignature(file.name, timestamp.toString(), region, ttl.toString()))
                        addParam("timestamp", timestamp)
                    } catch (t: Throwable) {
                        throw Objects.requireNonNull(Unchecked.of(t))
                    }
                    // build() is used only to produce the log text, and the builder is returned
                    // unbuilt.
                    Log.d(tag, "UploadForAIBA request url: ${build()}")
                    this
                }
            }
        }
    }
}
