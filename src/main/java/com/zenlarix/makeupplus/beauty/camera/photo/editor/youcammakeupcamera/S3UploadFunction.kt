package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory
import io.reactivex.functions.Function
import io.reactivex.u
import java.io.File

/**
 * Holds no state, so one instance maps every exported file to its upload stream.
 */
object S3UploadFunction : Function<File, u<BrandResponseMapper>> {
    override fun apply(file: File): u<BrandResponseMapper> = uploadImage(file)

    private fun uploadImage(file: File): u<BrandResponseMapper> {
        // Every file is uploaded with the same flag and the same two labels.
        return NetworkRequestFactory.FileUploadRequest(file, true, "Shade", "Y4B_Android").upload()
    }
}
