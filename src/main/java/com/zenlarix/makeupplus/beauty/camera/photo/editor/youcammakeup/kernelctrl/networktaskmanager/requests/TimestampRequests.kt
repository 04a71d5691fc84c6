/*
 * Builds the two halves of a server-timestamp call: a singleton UriSupplier that hands out the
 * timestamp endpoint URL, and a Gson-backed parser that turns the reply into a TimestampResponse.
 * The supplier makes a new UriBuilder from YMKNetworkAPI and logs it on every get(). The parser is
 * built on the shared GsonResponse.GSON instance.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests

import com.google.gson.reflect.TypeToken
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TimestampResponse
import com.pf.common.network.ResponseParser
import com.pf.common.network.UriSupplier
import com.pf.common.utility.Log
import com.pf.common.utility.UriBuilder

class TimestampRequests {

    internal object TimestampRequestSupplier : UriSupplier {
        override fun get(): UriBuilder {
            // A new builder per call, so changes a caller makes to one request's URL do not carry
            // into the next.
            val timestampUrl = UriBuilder(YMKNetworkAPI.getServerTimestampUrl())

            Log.debug("GetServerTimestamp", "GetServerTimestamp request url: " + timestampUrl.toUrlString())

            return timestampUrl
        }
    }

    // Carries the generic response type for Gson
    internal class TimestampResponseType : TypeToken<TimestampResponse>()

    companion object {

        @JvmStatic
        fun getTimestampRequest(): UriSupplier {
            // Always the same object, so its URL is rebuilt each time get() runs rather than held.
            return TimestampRequestSupplier
        }

        @JvmStatic
        fun getTimestampResponseRequest(): ResponseParser<TimestampResponse> {
            // Each call builds a new parser, while the Gson instance behind it is shared.
            return ResponseParser.GsonParser(
                GsonResponse.GSON,
                TimestampResponseType()
            )
        }
    }
}
