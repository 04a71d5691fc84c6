/*
 * A look panel for the live camera that restores the look in use, opens the web store from its
 * premium button, and applies a look or collection named in the launching intent. On a load error,
 * the intent extra "TRY_MAKEUP_COLLECTION" is parsed as a URI. A non-empty "guid" selects that
 * collection, downloading it first if the adapter lacks it. Otherwise the look is downloaded from
 * "DlUrl". Each path chains Rx Singles through small Predicate and Function classes, then sets
 * lookSelection and calls notifyChanged on the main thread, while downloadTask is shared with
 * onBackPressed.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionResponse
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.MakeupCollectionDownloader
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.ErrorConsumers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.LiveSettingCtrl
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.internal.functions.Functions
import java.util.Arrays
import w.dialogs.AlertDialog

class PremiumLookPanel : com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectPanel() {

    /**
     * Unless the live sub type is "default_original_looks", rebuilds lookSelection from the look
     * LiveSettingCtrl reports in use; when getLookName gives null for its guid, the selection
     * becomes null.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState);
        if (LiveSettingCtrl.getInstance().getSubType() != "default_original_looks") {
            val lk = LiveSettingCtrl.getInstance().getUsingLook()
            val guid = lk.getGuid();
            val name = getLookName(guid);
            lookSelection = if (name != null) LookSelection(guid, name, false) else null;
        }

    }

    /**
     * Each click logs a MORE_PREMIUM event with the camera mode and tab category, then opens the
     * store only while the fragment has an activity.
     */
    override fun createPremiumClickListener(): View.OnClickListener? {
        return (android.view.View.OnClickListener { _ ->
            YMKLiveCamEvent(YMKLiveCamEvent.Operation.MORE_PREMIUM, cameraUi.getMode(), cameraUi.tabCategory).send()
            if (activity != null) {
                IntentHelper.openWebStore(activity as Activity, IAPWebStoreHelper.buildStoreUrl(null), "Live")
            }
        });
    }

    /**
     * The parent's error handling runs only when the intent held no usable request; activity must
     * be attached here, since !! throws on null.
     */
    override fun onLoadError() {
        if(!handleLookIntent(this.activity!!.intent)) {
            super.onLoadError();
        }

    }

    /**
     * Cancels an in-flight direct look download, if one was started, before the parent handles
     * back.
     */
    override fun onBackPressed(): Boolean {
        downloadTask?.cancel();
        return super.onBackPressed();
    }

    private val logTag: String = "PremiumLookEffectPanel";

    /**
     * Ignores the emitted string and tests only the captured look guid; a false result completes
     * the chain empty, so the subscriber never runs.
     */
    private class DownloadedFilter(private val lookGuid: String?) : Predicate<String> {
        override fun test(it: String): Boolean {
            return PanelDataCenter.isLookDownloaded(lookGuid)
        }
    }

    /**
     * Same test as DownloadedFilter, used on the direct-download path.
     */
    private class ReadyFilter(private val lookGuid: String?) : Predicate<String> {
        override fun test(it: String): Boolean {
            return PanelDataCenter.isLookDownloaded(lookGuid)
        }
    }

    /**
     * Closes the busy session; used in doFinally so it runs on success, error or disposal.
     */
    private class CloseAction(private val session: BusySession) : Action {
        override fun run() {
            session.close()
        }
    }

    /**
     * Ignores its input and loads the captured look, yielding the Boolean the subscriber checks.
     */
    private class ReadyStateMapper(private val lookGuid: String?) : Function<String, Single<Boolean>> {
        override fun apply(it: String): Single<Boolean> {
            return PanelDataCenter.loadLook(lookGuid)
        }
    }

    /**
     * Waits for updateLook to complete, then re-emits the incoming value unchanged.
     */
    private class LookResourceMapper(private val lookGuid: String?) : Function<String, Single<String>> {

        override fun apply(it: String): Single<String> {
            return PanelDataCenter.updateLook(lookGuid, "").toSingleDefault(it)
        }
    }

    private class DownloadedStateMapper(private val lookGuid: String?) : Function<String, Single<Boolean>> {
        override fun apply(it: String): Single<Boolean> {
            return PanelDataCenter.loadLook(lookGuid)
        }
    }

    /**
     * Maps a downloaded flag to the collection guid, fetching collection info and downloading its
     * payload first when the flag is false.
     */
    class MakeupCollectionLoader(private val collectionGuid: String) : Function<Boolean, SingleSource<String>> {
        /**
         * Uses only the first item's payload; an empty items list throws inside the Single and
         * reaches the subscriber's error handler.
         */
        private object PayloadMapper : Function<CollectionResponse, Single<*>> {
            override fun apply(response: CollectionResponse): Single<*> {
                return MakeupCollectionDownloader.createDownloadTask(response.items[0].payload).toSingle()
            }
        }

        override fun apply(isDownloaded: Boolean): SingleSource<String> {
            return if (isDownloaded) {
                Single.just(collectionGuid)
            } else {
                // Fetch the collection info first, then download its payload
                NetworkRequestFactory.CollectionRequest(listOf(collectionGuid))
                        .build()
                        .flatMap(PayloadMapper)
                        .map { collectionGuid }
            }
        }
    }

    /**
     * Returns true once handling has begun, with the outcome arriving asynchronously, and false
     * when no request is present or parsing fails. The extra is removed right after reading, so a
     * later load error does not replay the same request.
     */
    private fun handleLookIntent(intent: Intent?): Boolean {
        Log.debug(logTag, "[handleDownloadLooksAndUseTemplate]")
        if (intent == null || intent.extras == null) {
            return false
        }
        val extras = intent.extras
        val tryMakeup = extras!!.getString("TRY_MAKEUP_COLLECTION", "")
        intent.removeExtra("TRY_MAKEUP_COLLECTION")
        if (TextUtils.isEmpty(tryMakeup)) {
            return false
        }

        try {
            val uri = Uri.parse(tryMakeup)
            val guid: String? = uri.getQueryParameter("guid")
            val lookGuid: String? = uri.getQueryParameter("LkGuid")
            if (guid.isNullOrEmpty()) {
                // No collection guid: download the look directly from its URL
                val dlUrl: String? = uri.getQueryParameter("DlUrl")
                // Both DlUrl and LkGuid are required; if either is missing, the throw below is
                // caught, showing the error dialog and returning false.
                if (dlUrl != null && lookGuid != null) {
                    downloadTask = DownloadMakeupHelper.TaskBuilder.forUrl(dlUrl, lookGuid)
                            .withPriority(NetworkTaskManager.TaskPriority.HIGH)
                            .withSourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                            .build()
                    if (downloadTask != null) {
                        addDisposable(
                                PanelDataCenter.findLook(lookGuid).toObservable()
                                        .flatMapSingle { look ->
                                            if (!PanelDataCenter.needsDownload(look) && !PanelDataCenter.needsUpdate(look.guid)) {
                                                PanelDataCenter.refreshLooks(Arrays.asList(lookGuid))
                                                Single.just(lookGuid)
                                            } else {
                                                downloadTask!!.download(true)
                                            }
                                        }
                                        .firstOrError()
                                        .flatMap(LookResourceMapper(lookGuid))
                                        .filter(ReadyFilter(lookGuid))
                                        .flatMapSingle(ReadyStateMapper(lookGuid))
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({ downloaded ->
                                            if (downloaded) {
                                                val index = lookAdapter.indexOfLook(lookGuid)
                                                // The third argument is true when the adapter does
                                                // not list the look yet.
                                                lookSelection = LookSelection(lookGuid, guid, index == -1)
                                            }
                                            if (lookAdapter != null) {
                                                addDisposable(notifyChanged().subscribe(Functions.EMPTY_ACTION, ErrorConsumers.DEFAULT))
                                            }
                                        }) { _ -> showNetworkErrorDialog() })
                    }
                    return true
                }
                // Reached when DlUrl or LkGuid is absent; handled by the catch below.
                throw IllegalArgumentException()
            }
            // Collection branch: if the adapter already lists the collection, it is selected at
            // once with no network call.
            val index = lookAdapter.indexOfLook(guid)

            if (-1 != index) {
                // Here index is never -1, so the flag passed is false.
                lookSelection = LookSelection(lookGuid, guid, index == -1)
                lookSelectionRunnable.run()
            } else {
                // The busy session stays open until CloseAction runs in doFinally.
                val busySession = getBusySession()
                addDisposable(
                            MakeupCollectionDownloader.isCollectionDownloaded(guid!!)
                                    .flatMap(MakeupCollectionLoader(guid))
                                    .filter(DownloadedFilter(lookGuid))
                                    .flatMapSingle(DownloadedStateMapper(lookGuid))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doFinally(CloseAction(busySession))
                                    .subscribe({ downloaded ->
                                        if (downloaded) {
                                            // Looked up again after the download, because the
                                            // adapter may now list the look.
                                            val lookIndex = lookAdapter.indexOfLook(lookGuid)
                                            lookSelection = LookSelection(lookGuid, guid, lookIndex == -1)
                                        }
                                        if (lookAdapter != null) {
                                            addDisposable(notifyChanged().subscribe(Functions.EMPTY_ACTION, ErrorConsumers.DEFAULT))
                                        }
                                    }) { _ -> showNetworkErrorDialog() })
            }

        } catch (th: Throwable) {
            // Catches URI, parsing and builder failures thrown synchronously here; asynchronous
            // failures go to the subscribers' error handlers instead.
            Log.e(logTag, "handleDownloadMakeupCollectionAndUse error", th)
            showNetworkErrorDialog()
            return false
        }

        return true
    }

    /**
     * Shows the dialog only while the activity is alive; pressing OK finishes the activity, cast
     * to BaseFragmentActivity, if it is still alive then.
     */
    private fun showNetworkErrorDialog() {
        val activity = activity
        if (PermissionChecker.isAlive(activity as Activity?)) {
            AlertDialog.Builder(activity!!)
                    .defaultStyle()
                    .setMessage(R.string.network_not_available)
                    .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { _, _ ->
                        if (PermissionChecker.isAlive(this@PremiumLookPanel.activity as Activity?)) {
                            (this@PremiumLookPanel.activity as BaseFragmentActivity).finish()
                        }
                    }).show()
        }
    }

    fun clearViewCache() {
        viewCache?.clear();
    }

    private var viewCache: HashMap<Int, View>? = null;
    /**
     * Cached views are dropped after the parent tears down its views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache();
    }

    /**
     * Always enables collections for this panel.
     */
    override fun isCollectionsEnabled(): Boolean {
     return true;
    }

    /**
     * Handle to the direct look download; set in handleLookIntent and cancelled in onBackPressed.
     */
    private var downloadTask: DownloadMakeupHelper.TaskHandle? = null
}
