/*
 * Holds process-wide state for a recommendation flow in a companion object. It keeps the current
 * RecommendationList, a response-id-to-look-id map, the current look id, and an input bitmap
 * captured from Glide loads alongside an output bitmap set by callers. It also writes JPEGs under
 * an "aiba" temp subfolder. getCurrentLookPath combines the current response with the current look
 * id to build a thumbnail path. clearResources first deletes every mapped look, then resets the
 * response, map, files and bitmaps in a single task.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.TempFolderHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.pf.common.utility.FileHelper
import com.pf.common.utility.ImageSaver
import com.pf.common.utility.Log
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

class AiBaCache {
    companion object {
        private const val TAG = "AiBaUtils"
        /**
         * One shared instance: getDefaultResponse returns it, and ClearResourcesTask restores
         * currentResponse to it.
         */
        private val defaultResponse = RecommendationList()
        private val cacheDir = TempFolderHelper.getTempFolder() + "/aiba/"
        /**
         * Insertion-ordered; mapping an existing response id again replaces its look id, so
         * deleteLooks sees one look per response id.
         */
        private val responseToLookIdMap = LinkedHashMap<String, String>()
        private var currentResponse: RecommendationList = defaultResponse
        private var currentLookId: String = ""

        private var inputBitmap: Bitmap? = null
        private var outputBitmap: Bitmap? = null

        fun getDefaultResponse(): RecommendationList {
            return defaultResponse
        }

        fun setCurrentResponse(response: RecommendationList) {
            currentResponse = response
        }

        fun getCurrentResponse(): RecommendationList {
            return currentResponse
        }

        fun saveImage(image: Bitmap): String {
            // A recycled bitmap can no longer be compressed, so no file is written and "" is
            // returned instead of a path.
            if (image.isRecycled) {
                return ""
            }
            // The name comes from the current time to the millisecond, so saves made in different
            // milliseconds get distinct files.
            val sdf = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
            val dateFormat = sdf.format(System.currentTimeMillis())
            val cacheFile = File(cacheDir)
            // Needed on every call because clearCacheDir removes the whole folder; mkdirs also
            // creates missing parent folders.
            if (!cacheFile.exists()) {
                cacheFile.mkdirs()
            }
            val saveLocation = File(cacheFile, "$dateFormat.jpg")
            ImageSaver.save(image, Bitmap.CompressFormat.JPEG, saveLocation.absolutePath)

            return saveLocation.absolutePath
        }

        /**
         * Clears the cached files in cacheDir.
         */
        fun clearCacheDir() {
            val cacheFile = File(cacheDir)
            FileHelper.deleteDirectory(cacheFile)
        }

        fun mapResponseToLookId(responseId: String, lookId: String) {
            responseToLookIdMap[responseId] = lookId
        }

        fun getLookIdForResponse(responseId: String): String? {
            // An unmapped id yields "" rather than null.
            return if (responseToLookIdMap.containsKey(responseId)) {
                responseToLookIdMap[responseId]
            } else ""
        }

        fun setCurrentLookId(lookId: String) {
            currentLookId = lookId
        }

        fun getCurrentLookId(): String {
            return currentLookId
        }

        @JvmStatic
        fun getCurrentLookPath(): String {
            // Ids are compared as strings, and the first match wins. For example, basePath "base/"
            // and largeThumbnail "a.jpg" give "base/a.jpg", while no match gives "".
            val lookPath = currentResponse.recommendations.firstOrNull {
                currentLookId == it.id.toString()
            }
            return if (lookPath != null) {
                currentResponse.basePath + lookPath.largeThumbnail
            } else {
                ""
            }
        }

        @JvmStatic
        @SuppressLint("CheckResult")
        fun clearResources(onFinally: Action) {
            // The state reset runs only after the deletion completes; if deletion fails, andThen
            // skips the reset, ErrorLogger logs the failure, and onFinally still runs. Because
            // doFinally sits before observeOn, onFinally runs on whatever thread ended the chain,
            // not necessarily the main thread.
            deleteLooks()
                .andThen(Completable.fromRunnable(ClearResourcesTask))
                .doFinally(onFinally)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    CompletionLogger,
                    ErrorLogger
                )
        }

        @JvmStatic
        fun loadImage(context: Context, imageUrl: String): Single<Bitmap> {
            // submit() returns a Glide future that fromFuture waits on, and subscribeOn(io) keeps
            // that wait off the caller's thread. doOnSuccess stores the result as the input bitmap
            // before subscribers receive it.
            return Single.fromFuture<Bitmap>(Glide.with(context)
                .asBitmap()
                .load(imageUrl).listener(ImageLoadListener()).submit())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(BitmapConsumer())
        }

        @JvmStatic
        fun getInputBitmap(): Bitmap? {
            return inputBitmap
        }

        private fun storeInputBitmap(bitmap: Bitmap) {
            inputBitmap = bitmap
        }

        fun getOutputBitmap(): Bitmap? {
            return outputBitmap
        }

        fun setOutputBitmap(bitmap: Bitmap) {
            outputBitmap = bitmap
        }

        private fun deleteLooks(): Completable {
            // The values are copied into a new list, so the argument does not follow the map
            // through later changes.
            return PanelDataCenter.deleteLooks(ArrayList(responseToLookIdMap.values))
        }

        object CompletionLogger : Action {
            override fun run() {
                Log.debug(TAG, "cleanResources completed.")
            }
        }

        object ErrorLogger : Consumer<Throwable> {
            override fun accept(th: Throwable) {
                Log.e(
                    TAG,
                    "cleanResources failed: ",
                    th
                )
            }
        }

        object ClearResourcesTask : Runnable {
            override fun run() {
                // Runs only after the looks are deleted, so the map is still intact when
                // deleteLooks reads it.
                currentResponse = defaultResponse
                responseToLookIdMap.clear()
                clearCacheDir()
                // The input bitmap belongs to Glide, whose cache may hand it out again, so it is
                // only dropped. Any caller still holding the previous output bitmap from a getter
                // now holds a recycled one.
                inputBitmap = null
                outputBitmap?.recycle()
                outputBitmap = null
            }
        }

        class ImageLoadListener : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>?,
                isFirstResource: Boolean,
            ): Boolean {
                Log.e(TAG, "onLoadFailed: ", e)
                // Returning false lets Glide continue its normal failure handling, so the future,
                // and therefore the Single, ends with the error.
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?,
                model: Any?,
                target: Target<Bitmap>?,
                dataSource: DataSource?,
                isFirstResource: Boolean,
            ): Boolean {
                Log.debug(TAG, "onResourceReady")
                return false
            }

        }

        class BitmapConsumer : Consumer<Bitmap> {
            override fun accept(bitmap: Bitmap?) {
                onBitmapLoaded(bitmap)
            }

            private fun onBitmapLoaded(bitmap: Bitmap?) {
                // A null bitmap leaves the previously stored input bitmap in place.
                if (bitmap != null) {
                    storeInputBitmap(bitmap)
                }
            }
        }
    }
}
