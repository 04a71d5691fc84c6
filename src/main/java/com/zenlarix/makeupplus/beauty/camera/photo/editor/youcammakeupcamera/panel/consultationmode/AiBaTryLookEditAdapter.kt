/*
 * Downloads and applies an AI-suggested makeup look inside the photo editor, extending the
 * try-look list adapter with an apply step. applyLook2 looks up the look by its cached response
 * id, then works through a Guava future chain on the IO thread: it downloads any missing parts,
 * prepares the look's original settings and runs a Stylist task. A session from the activity stays
 * open until the look query finishes. A success updates AiBaCache and tells the hosting
 * EditViewActivity; a failure is only logged.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import android.app.Activity
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LookApplyHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity
import com.pf.common.concurrent.FluentFuture
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData

class AiBaTryLookEditAdapter(activity: Activity, items: List<AiBaTryLookAdapter.LookItem>) : AiBaTryLookAdapter(activity, items) {
    /**
     * The adapter must be built with an EditViewActivity, because any other activity makes this
     * cast throw once a look finishes applying.
     */
    val editViewActivity: EditViewActivity
        get() {
            return activity as EditViewActivity
        }

    fun applyLook2(activity: Activity, lookId: String) {
        // The query below uses the cached response id, while the Stylist task, the selection check
        // and AiBaCache.setCurrentLookId all use the original lookId.
        val downloadedLookId = AiBaCache.getLookIdForResponse(lookId)
        Log.d(TAG, "apply look with downloadedLookId: $downloadedLookId")
        // With any activity that is not a BaseFragmentActivity, nothing is applied and no error is
        // reported.
        if (activity is BaseFragmentActivity) {
            val baseFragmentActivity = activity

            // The holder is closed only by the Action passed to doFinally.
            val fragmentStateHolder = baseFragmentActivity.createDefaultSession()
            val emitter = PanelDataCenter.queryLook(downloadedLookId)
            val lookQuery = io.reactivex.Single.wrap(emitter).observeOn(io.reactivex.schedulers.Schedulers.io())
            // doFinally closes the session on success, on error or on disposal, and the activity
            // owns the disposable so the query ends with the activity's disposables.
            baseFragmentActivity.addDisposable(lookQuery.doFinally(io.reactivex.functions.Action { fragmentStateHolder.close() }).subscribe(io.reactivex.functions.Consumer<Any> { o ->
                val lookData = o as YMKPrimitiveData.LookData
                // The data passes through three steps in turn: download the look's missing
                // components, build its original setting from the guid, then apply that setting
                // with default intensity.
                FluentFuture.from(DownloadMakeupHelper.checkLookAndDownloadMissingComponent(lookData)).transformAsync(AsyncFunction<Any?, DataEditCenter> { x ->
                    val it = x as YMKPrimitiveData.LookData?
                    LookApplyHelper.prepareOriginalLookSettingAsync(it?.guid)
                }).transformAsync(AsyncFunction<DataEditCenter, BeautifierTaskInfo> { setting ->
                    // apply only while the look is still the selected one
                    if (selectedItem.lookId == lookId) {
                        // The download and preparation run asynchronously, so the user may have
                        // picked another item meanwhile; for example, after tapping A and then B,
                        // A's chain reaches this point with B selected and skips the apply.
                        val templateTaskInfo: DataEditCenter = LookApplyHelper.applyDefaultIntensity(setting)
                        val beautifierTaskInfo = BeautifierTaskInfo.builder().look().lookId(lookId).applyAll().build()
                        return@AsyncFunction Stylist.getInstance().applyTask(Stylist.StylistTask.Builder(templateTaskInfo, beautifierTaskInfo).build())
                    }
                    // A cancelled future makes Guava call onFailure with a CancellationException,
                    // so a stale look is logged as a failure and AiBaCache keeps the previous id.
                    return@AsyncFunction Futures.immediateCancelledFuture<BeautifierTaskInfo>()
                }).addCallback(object : FutureCallback<BeautifierTaskInfo> {
                    override fun onSuccess(result: BeautifierTaskInfo) {
                        if (result != null) {
                            // The current-look id is recorded only after a successful apply, and
                            // the fragment reads it to restore the selection when the network is
                            // down.
                            AiBaCache.setCurrentLookId(lookId)
                            editViewActivity.onLookApplied(result)
                        }
                    }

                    override fun onFailure(t: Throwable) {
                        Log.e(TAG, "apply look failed", t)
                    }
                })
            }, RxSchedulers.ERROR_CONSUMER))
        }
    }

    companion object {
        private const val TAG = "AiBaTryLookEditAdapter"
    }
}
