/*
 * Supplies a request for a single store by id and a Gson converter that parses the reply into
 * StoreResponse. The static methods forward to one shared Factory, whose supplier creates a new
 * UriBuilder on each get().
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests

import com.google.gson.reflect.TypeToken
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.StoreResponse
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.UriBuilder

object StoreRequests {
    @JvmField
    val factory = Factory()

    @JvmStatic
    fun createRequest(storeId: String): RequestProvider {
        return factory.createRequest(storeId)
    }

    @JvmStatic
    fun createLoader(): ResponseConverter<StoreResponse> {
        return factory.createLoader()
    }

    class Factory {
        fun createRequest(storeId: String): RequestProvider {
            return StoreSupplier(storeId)
        }

        fun createLoader(): ResponseConverter<StoreResponse> {
            return ResponseConverter.GsonConverter(GsonResponse.GSON, StoreTypeToken())
        }

        /**
         * The subclass preserves the StoreResponse generic type at runtime for Gson.
         */
        private class StoreTypeToken: TypeToken<StoreResponse>()

        private class StoreSupplier(private val storeId: String) : RequestProvider {
            override fun get(): UriBuilder {
                // The base URL is the one from getDeviceInfoUrl, and storeId is the only parameter
                // added to it.
                return UriBuilder(YMKNetworkAPI.getDeviceInfoUrl()).run {
                    addParam("storeId", storeId)
                    this
                }
            }
        }
    }
}
