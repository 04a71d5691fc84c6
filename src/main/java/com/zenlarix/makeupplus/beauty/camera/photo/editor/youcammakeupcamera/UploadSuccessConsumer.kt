/*
 * Success handler for the photo upload stream; it logs the response's string form under the
 * ShadeFinderCameraCtrl tag and does nothing else with it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper
import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

object UploadSuccessConsumer : Consumer<BrandResponseMapper> {
    override fun accept(t: BrandResponseMapper) = logUploadResponse(t)

    private fun logUploadResponse(response: BrandResponseMapper) {
        Log.b("ShadeFinderCameraCtrl", "upload to S3 response: $response")
    }
}
