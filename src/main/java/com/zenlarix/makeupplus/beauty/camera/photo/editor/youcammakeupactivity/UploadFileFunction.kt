/*
 * For each exported file, fetches a server timestamp, then uploads the file with that timestamp
 * and emits the recommendation list. The upload starts only after the timestamp request succeeds,
 * since it needs the value. doFinally deletes the temporary file once the chain ends by success,
 * error or disposal, and a deleted file is reported to Exporter.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TimestampResponse
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory

import io.reactivex.functions.Function
import io.reactivex.Single

import java.io.File

internal class UploadFileFunction : Function<File, Single<RecommendationList>> {

    @Throws(Exception::class)
    override fun apply(file: File): Single<RecommendationList> {
        return uploadFile(file)
    }

    private fun uploadFile(file: File): Single<RecommendationList> {
        val action = DeleteTempFileAction(file)
        // doFinally sits after flatMap, so the file is deleted only after the upload ends, not
        // after the timestamp fetch.
        val observable = NetworkRequestFactory.TimestampFetch().build()
            .flatMap(UploadForAiBaFunction(file))
            .doFinally(action)
        return observable
    }

    /**
     * Swallows any throwable from deleting, so cleanup never becomes a stream error; Exporter is
     * told only when delete returns true.
     */
    private class DeleteTempFileAction(private val file: File) : io.reactivex.functions.Action {

        @Throws(Exception::class)
        override fun run() {
            try {
                val path = file.absolutePath
                if (file.delete()) Exporter.notifyFileDeleted(path)
            } catch (ignored: Throwable) {
            }

        }
    }

    private class UploadForAiBaFunction(private val file: File) : Function<TimestampResponse, Single<RecommendationList>> {

        @Throws(Exception::class)
        override fun apply(response: TimestampResponse): Single<RecommendationList> {
            return buildUpload(response)
        }

        private fun buildUpload(response: TimestampResponse): Single<RecommendationList> {
            return NetworkRequestFactory.UploadForAiBaFetch(file, response.getTimestamp()).build()
        }
    }
}
