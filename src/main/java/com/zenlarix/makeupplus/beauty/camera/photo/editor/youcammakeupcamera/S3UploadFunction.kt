/*
 * Rx function that maps an exported photo file to a Single that uploads the file and emits a
 * BrandResponseMapper, so it fits a flatMap step after the JPEG export.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory
import io.reactivex.functions.Function
import io.reactivex.Single
import java.io.File

object S3UploadFunction : Function<File, Single<BrandResponseMapper>> {
    override fun apply(file: File): Single<BrandResponseMapper> = uploadImage(file)

    private fun uploadImage(file: File): Single<BrandResponseMapper> {
        // The request always uses the true flag and the fixed labels "Shade" and "Y4B_Android",
        // whatever the file is.
        return NetworkRequestFactory.FileUploadRequest(file, true, "Shade", "Y4B_Android").build()
    }
}
