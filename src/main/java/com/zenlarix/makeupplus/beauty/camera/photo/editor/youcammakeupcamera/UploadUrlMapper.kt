/*
 * Wraps each product response in a Single that pairs it with the upload URL fixed at construction.
 * Because it returns a Single, it fits a flatMap step. apply and withUrl give the same result, and
 * nothing is fetched here.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductResponse
import io.reactivex.Single
import io.reactivex.functions.Function
import kotlin.Pair

class UploadUrlMapper internal constructor(private val uploadUrl: String) : Function<ProductResponse, Single<Pair<String, ProductResponse>>> {
    override fun apply(response: ProductResponse) = withUrl(response)

    fun withUrl(response: ProductResponse): Single<Pair<String, ProductResponse>> =
        Single.just(
            Pair(this.uploadUrl, response)
        )
}
