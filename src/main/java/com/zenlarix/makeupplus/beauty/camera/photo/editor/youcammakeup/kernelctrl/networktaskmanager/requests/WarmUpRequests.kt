/*
 * Supplies a request with no parameters against the URL from YMKNetworkAPI.getF5Url, logged under
 * the WarmUp tag. The Factory hands out one shared supplier object that holds no state of its own,
 * so each get() still builds a new UriBuilder.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.pf.common.network.RequestProvider
import com.pf.common.utility.Log
import com.pf.common.utility.UriBuilder

object WarmUpRequests {
    @JvmField
    val factory = Factory()
    private var tag = "WarmUp"

    init {
        tag = "WarmUp"
    }

    @JvmStatic
    fun getTag(): String {
        return tag
    }

    @JvmStatic
    fun createRequest(): RequestProvider {
        return factory.createRequest()
    }

    class Factory {
        fun createRequest(): RequestProvider {
            // Every call returns the same object, which works because the supplier keeps no
            // per-request fields.
            return WarmUpSupplier
        }

        private object WarmUpSupplier : RequestProvider {
            override fun get(): UriBuilder {
                // Only the base URL is used and no parameters are added before logging and
                // returning the builder.
                return UriBuilder(YMKNetworkAPI.getF5Url()).run {
                    Log.d(tag, "WarmUp request url: ${build()}")
                    this
                }
            }
        }
    }
}
