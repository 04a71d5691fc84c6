/*
 * Shows a store web page beside a live camera preview and applies makeup looks from a collection
 * to that camera. onCreate fills the collection state in one of two ways: plain arguments are read
 * at once, while a deeplink starts a fetch or download that waits for readySubject, completed in
 * onResume, and then rebuilds the same state. Once state is loaded, the page is reloaded with a
 * signin parameter and the effect at selectedIndex is applied. JavaScript events from the page go
 * through handleJsEvent and navigations through handleUrl, while fling gestures step selectedIndex
 * through subItems with wraparound, notify the page and reapply the effect. setCameraCtrl must be
 * called before any look is applied, and onDestroy disposes pending subscriptions and cancels
 * downloads.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.google.common.util.concurrent.FutureCallback
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionResponse
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActivityResultHandler
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPStruct
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.MakeupCollectionDownloader
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.MediaButtonsCameraCtrl
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.WebViewFragment
import com.perfectcorp.model.Model
import com.pf.common.network.NetworkTask
import com.pf.common.network.NetworkTaskManager
import com.pf.common.utility.ActivityChecks
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.common.utility.UriBuilder
import com.pf.common.rx.RxErrorHandlers
import com.pf.common.concurrent.FluentFutures
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.MakeupMode
import com.pf.ymk.model.YMKPrimitiveData
import com.cyberlink.beautycircle.utility.js.JsBridgeUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import w.dialogs.AlertDialog
import java.util.Collections
import java.util.Objects
import java.util.concurrent.Callable

class LivePreviewWebViewFragment : WebViewFragment(), IAPWebStoreHelper.ItemActionListener {
    /**
     * Set only through setCameraCtrl; applyLook reads it, so applying a look before that call
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var livePreviewCameraCtrl: MediaButtonsCameraCtrl
    private lateinit var iapUtils: IAPUtils
    /**
     * Handed to IAPWebStoreHelper.handleWebAction for store actions and resumed after every signin
     * reload, so an action left pending by the page can continue once it reloads.
     */
    private lateinit var freeTrialPurchaseHelper: ActivityResultHandler
    /**
     * Assigned in onActivityCreated; showBusyIndicator depends on it, so busy sessions can be
     * created only after that callback.
     */
    private lateinit var baseSupport: BaseFragmentActivity.Support

    private var collectionTitle: String = ""
    private var collectionTextView: TextView? = null
    private var itemMetaData: IAPWebStoreHelper.ItemMetaData? = null
    /**
     * Feeds the collection label format string together with collectionTitle.
     */
    private var lookCount = 0
    /**
     * Index into subItems; readArguments sets it to -1 when no sub-item matches itemGuid, and
     * applyEffect then skips it.
     */
    private var selectedIndex = 0
    /**
     * Becomes true once readArguments or setLookGuid has filled the state; onResume reloads the
     * page and onActivityCreated fills the label only when it is set.
     */
    private var dataLoaded = false

    /**
     * Holds the in-flight collection download so onDestroy can cancel it; cleared in the
     * pipeline's doFinally.
     */
    private var networkTask: NetworkTask? = null
    /**
     * Holds the in-flight download-URL task so onDestroy can cancel it; cleared in its doFinally.
     */
    private var taskHandle: DownloadMakeupHelper.TaskHandle? = null
    private var subItems: List<IAPWebStoreHelper.SubItemInfo> = ArrayList()
    private var collectionType = ""
    private var itemGuid = ""
    private val disposables = CompositeDisposable()
    /**
     * Completed by onResume; both deeplink pipelines start from it, so the busy indicator and
     * network work wait until the fragment has resumed and baseSupport exists. Completing it again
     * on later resumes changes nothing.
     */
    private val readySubject = CompletableSubject.create()
    private var utmSource = ""

    private val webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // about:blank loads are ignored entirely, both for history clearing and for the ready
            // notification.
            if ("about:blank" != url) {
                // After a resume-triggered load, history is cleared once and the flag reset, so
                // canGoBack no longer reaches pages loaded before the reload.
                if (resumed && webView != null) {
                    resumed = false
                    webView!!.clearHistory()
                }

                // Every finished real page tells the JavaScript bridge that the native side is
                // ready.
                if (jsEvents != null && !TextUtils.isEmpty(url)) {
                    jsEvents!!.notifyReady()
                }
            }
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.d(TAG, "WebView onReceivedError: $errorCode, description: $description")
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning true stops the WebView from loading the URL itself; handleUrl decides
            // that.
            return if (handleUrl(view, url)) true else super.shouldOverrideUrlLoading(view, url)
        }
    }

    override fun attachWebViewClient(view: WebView) {
        // The client is set on the inherited webView field instead of the parameter.
        webView.webViewClient = webViewClient
    }

    override fun handleJsEvent(action: String?, deepLinkType: String?, jsonResponse: Model?) {
        Log.d(TAG, "onActionComplete deepLinkType: $deepLinkType, jsonResponse: $jsonResponse")
        // Only preview_info requests are changed before being echoed back, by writing the current
        // selectedIndex into their payload; layout is dropped, and any other type, including null,
        // is sent back unchanged.
        when (deepLinkType) {
            "action_back" -> goBackOrFinish()
            "web_ready" -> if (jsEvents != null) {
                jsEvents!!.notifyReady()
            }
            "preview_info" -> if (jsonResponse is IAPStruct.PayloadPreviewInfoRequest) {
                jsonResponse.payload.selectedIndex = selectedIndex
                sendToJs(jsonResponse)
            }
            "layout" -> {
            }
            else -> sendToJs(jsonResponse)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity: Activity? = activity
        // A BaseFragmentActivity host shares its own support object; any other host gets a new
        // wrapper, and a missing activity throws here.
        if (activity is BaseFragmentActivity) {
            baseSupport = activity.support
        } else {
            baseSupport = BaseFragmentActivity.Support(activity!!)
        }
        collectionTextView = view?.findViewById(R.id.collectionText)
        // When onCreate already loaded data from plain arguments, the label can only be filled now
        // that the view exists; for example, title Spring with lookCount 3 is formatted into the
        // string resource.
        if (dataLoaded && collectionTextView != null) {
            collectionTextView!!.text = String.format(getText(R.string.live_preview_collection_text) as String, collectionTitle, lookCount)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.live_preview_webview_fragment_layout, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        iapUtils = IAPUtils()
        freeTrialPurchaseHelper = ActivityResultHandler()
        // loadFromDeeplink runs before utmSource is read, which is fine because reloadWithSignin,
        // the only reader, runs no earlier than onResume.
        loadFromDeeplink()
        val bundle = arguments
        if (bundle != null) {
            if (bundle.containsKey("UTM_SOURCE")) {
                val source = bundle.getString("UTM_SOURCE")
                if (source != null) {
                    utmSource = source
                } else {
                    Log.e(TAG, "utm source is null!!, please check why put null in source parameter")
                }
            }
        }
    }

    override fun onResume() {
        // The store listener is registered on every resume and removed only in onDestroy.
        IAPWebStoreHelper.addListener(this)
        super.onResume()

        // Each resume with loaded data reloads the page with signin, not only the first one.
        if (dataLoaded) {
            reloadWithSignin()
        }
        // Completing the subject releases any deeplink pipeline waiting in applyFromCollection or
        // applyFromDownloadUrl.
        readySubject.onComplete()
    }

    private fun reloadWithSignin() {
        // Parameters are added to the current url and the result is stored back into url, so each
        // reload builds on the URL left by the previous call.
        val uriBuilder = UriBuilder(url)
        uriBuilder.addParam("signin", "1")
        if (!TextUtils.isEmpty(utmSource)) {
            uriBuilder.addParam("utm_source", utmSource)
        }
        val temp = uriBuilder.build()
        url = temp
        val obj = webView
        obj?.let {
            it.loadUrl(url)
            // The pending purchase action resumes only when a webView exists to load into.
            freeTrialPurchaseHelper.resumePendingAction()
        }
    }

    override fun onPause() {
        super.onPause()
        if (webView != null) {
            webView!!.onPause()
        }
    }

    override fun onDestroy() {
        if (jsEvents != null) {
            jsEvents!!.release()
        }
        // Disposing stops pending pipelines before their success handlers can touch this destroyed
        // fragment.
        disposables.dispose()
        IAPWebStoreHelper.removeListener(this)
        iapUtils.dispose()
        if (networkTask != null) {
            networkTask!!.cancel()
        }
        if (taskHandle != null) {
            taskHandle!!.cancel()
        }

        super.onDestroy()
    }

    private fun goBackOrFinish() {
        // Steps back in web history when possible; otherwise it passes back to the activity only
        // when the permission check passes.
        if (canGoBack()) {
            webView!!.goBack()
        } else if (PermissionChecker.of(activity).pass()) {
            // requireNonNull throws when no activity is attached, so the safe call after it never
            // sees null.
            Objects.requireNonNull(activity)?.onBackPressed()
        }
    }

    private fun canGoBack(): Boolean {
        return if (webView != null) {
            webView!!.canGoBack()
        } else false
    }

    private fun sendToJs(jsonString: Model?) {
        if (jsEvents != null) {
            JsBridgeUtils.send(jsEvents, jsonString)
        }
    }

    private fun showBusyIndicator(): BusySession {
        return baseSupport.createDefaultSession()
    }

    private fun handleUrl(webView: WebView?, url: String?): Boolean {
        val uri: Uri
        // Uri.parse throws NullPointerException for a null url, which is treated as handled so
        // nothing loads.
        uri = try {
            Uri.parse(url)
        } catch (e: NullPointerException) {
            return true
        }
        val schema = uri.scheme
        val host = uri.host
        val segments = uri.pathSegments
        // When the first path segment equals the host_iap_page string, the host activity's intent
        // gets the request-code extra, whatever the scheme.
        if (!CollectionUtils.isEmpty(segments) && getString(R.string.host_iap_page) == segments[0]) {
            activity?.intent?.putExtra("LIVE_PREVIEW_REQUEST_CODE_KEY", 1205)
        }

        if (!TextUtils.isEmpty(schema) && "ymk" == schema) {
            if (host != null) {
                val activity = activity
                IAPWebStoreHelper.handleWebAction(activity as Activity?, host, uri, iapUtils, freeTrialPurchaseHelper)
            } else {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    Log.e(TAG, "Not support deeplink : $uri")
                    // When no app takes the hostless ymk link, false lets the WebView try the URL
                    // itself.
                    return false
                }
            }
        }
        // Only http and https, in any letter case such as HTTPS, are left for the WebView to load;
        // every other scheme is blocked.
        return if (!TextUtils.isEmpty(schema) && (schema.equals("http", ignoreCase = true) || schema.equals("https", ignoreCase = true))) {
            false
        } else true
    }

    /**
     * The TRY_MAKEUP_COLLECTION deeplink takes priority over plain arguments, and its guid
     * parameter wins over DlUrl; any exception, including a missing LkGuid on the URL path, ends
     * in the error dialog.
     */
    private fun loadFromDeeplink() {
        val args = arguments
        if (args != null) {
            val deeplink = args.getString("TRY_MAKEUP_COLLECTION")
            if (!TextUtils.isEmpty(deeplink)) {
                try {
                    val uri = Uri.parse(deeplink)
                    val guid = uri.getQueryParameter("guid")
                    val dlUrl = uri.getQueryParameter("DlUrl")
                    val lookGuid = uri.getQueryParameter("LkGuid")
                    if (!TextUtils.isEmpty(guid)) {
                        applyFromCollection(guid!!, lookGuid)
                    } else if (!TextUtils.isEmpty(dlUrl)) {
                        applyFromDownloadUrl(lookGuid, dlUrl)
                    } else {
                        throw IllegalArgumentException("Deeplink didn't contain collection guid or download url! deeplink=$deeplink")
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "apply from deeplink failed", e)
                    showMoreErrorDialog()
                }
            } else {
                readArguments(args)
            }
        }
    }

    /**
     * Waits for readySubject, shows the busy indicator, fetches the one-guid collection, downloads
     * its contents and then feeds a bundle shaped like normal arguments through readArguments, so
     * both entry paths share the same parsing.
     */
    private fun applyFromCollection(guid: String, lookGuid: String?) {
        var busy: BusySession? = null
        val metaData = IAPWebStoreHelper.ItemMetaData()
        disposables.add(
                readySubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete { busy = showBusyIndicator() }
                        .andThen(
                                NetworkRequestFactory.CollectionRequest(Collections.singletonList(guid))
                                        .fetch()
                                        .flatMap { response ->
                                            metaData.payload = (response.items[0] as CollectionResponse.CollectionItem).payload
                                            networkTask = MakeupCollectionDownloader.createDownloadTask((response.items[0] as CollectionResponse.CollectionItem).payload)
                                            networkTask?.toSingle()
                                        }
                        )
                        .observeOn(AndroidSchedulers.mainThread()).doFinally {
                            networkTask = null
                            busy?.close()
                        }.subscribe(
                                {
                                    val args = Bundle()
                                    args.putString("LIVE_PREVIEW_ITEM_GUID", lookGuid)
                                    // The metadata string is read back by readArguments with
                                    // Model.fromJson.
                                    args.putString("LIVE_PREVIEW_ITEM_METADATA", metaData.toString())

                                    if (arguments != null) {
                                        // A missing LIVE_PREVIEW_TYPE is stored as null, which
                                        // readArguments turns into an empty type, so selection
                                        // goes by index instead of the Look branch.
                                        args.putString("LIVE_PREVIEW_TYPE", arguments?.getString("LIVE_PREVIEW_TYPE"))
                                    } else {
                                        args.putString("LIVE_PREVIEW_TYPE", "MakeupCollection")
                                    }

                                    readArguments(args)

                                    if (collectionTextView != null) {
                                        collectionTextView?.text = String.format(getText(R.string.live_preview_collection_text) as String, collectionTitle, lookCount)
                                    }
                                    reloadWithSignin()
                                    applyEffect(selectedIndex)
                                },
                                {
                                    showMoreErrorDialog()
                                }
                        )
        )
    }

    /**
     * Downloads a single look from a URL; afterwards setLookGuid turns the state into a one-look
     * preview and the collection label is hidden.
     */
    private fun applyFromDownloadUrl(lookGuid: String?, dlUrl: String?) {
        if (lookGuid == null || dlUrl == null) {
            throw IllegalArgumentException()
        }
        var busy: BusySession? = null
        // The task is kept in a field before subscribing so onDestroy can cancel it even while the
        // pipeline is still waiting for readySubject.
        taskHandle = DownloadMakeupHelper.TaskBuilder.forUrl(dlUrl, lookGuid)
                .withPriority(NetworkTaskManager.TaskPriority.HIGH)
                .withSourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                .build()
        disposables.add(
                readySubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete { busy = showBusyIndicator() }
                        .andThen(taskHandle!!.download(true))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally {
                            taskHandle = null
                            busy?.close()
                        }.subscribe(
                                {
                                    setLookGuid(lookGuid)
                                    if (collectionTextView != null) {
                                        collectionTextView?.visibility = View.INVISIBLE
                                    }
                                    reloadWithSignin()
                                    applyEffect(selectedIndex)
                                },
                                {
                                    showMoreErrorDialog()
                                }
                        )
        )
    }

    /**
     * Title and subItems are replaced only when the parsed metadata has sub-items; otherwise the
     * earlier values stay.
     */
    private fun readArguments(args: Bundle?) {
        if (args != null) {
            itemGuid = args.getString("LIVE_PREVIEW_ITEM_GUID", "")
            val metaData = args.getString("LIVE_PREVIEW_ITEM_METADATA")
            collectionType = args.getString("LIVE_PREVIEW_TYPE", "")
            itemMetaData = Model.fromJson(IAPWebStoreHelper.ItemMetaData::class.java, metaData)

            if (itemMetaData != null && !CollectionUtils.isEmpty(itemMetaData!!.payload.subItems)) {
                collectionTitle = itemMetaData!!.payload.title
                subItems = itemMetaData!!.payload.subItems
            }
            val selectedSubItem = subItems
                    .firstOrNull { item -> if (IAPWebStoreHelper.ApiType.SKU.value.equals(item.apiType)) item.skuGUID.equals(itemGuid) else item.guid.equals(itemGuid) }
            lookCount = subItems
                    .count { item -> IAPWebStoreHelper.ApiType.MAKEUP_ITEM.value.equals(item.apiType, ignoreCase = true) && MakeupMode.LOOKS == MakeupMode.of(item.type) }
            selectedIndex = subItems.indexOf(selectedSubItem)
            dataLoaded = true
        }
    }

    /**
     * Sets up a one-look preview: the Look type makes applyEffect use itemGuid and ignore the
     * index.
     */
    private fun setLookGuid(guid: String) {
        itemGuid = guid
        collectionType = "Look"
        lookCount = 1
        selectedIndex = 0
        dataLoaded = true
    }

    private fun updatePreviewInfo(index: Int) {
        Log.d(TAG, "updatePreviewInfo selectedIndex: $index")
        val bcEventAppRequest = IAPStruct.BCEventAppRequest()
        // Tells the page which sub-item the camera now shows, so the web UI follows fling
        // gestures.
        bcEventAppRequest.eid = "nf.preview.info.update"
        bcEventAppRequest.payload = IAPStruct.PayloadPreviewInfo(index)
        JsBridgeUtils.send(jsEvents, bcEventAppRequest)
    }

    private fun applyEffect(index: Int) {
        Log.d(TAG, "applyEffect index: $index")
        // For a Look type the index is ignored and itemGuid is applied.
        if ("Look".equals(collectionType, ignoreCase = true)) {
            applyLook(itemGuid)
        } else {
            // An empty list or out-of-range index, including -1 from a failed match, applies
            // nothing.
            if (CollectionUtils.isEmpty(subItems) || index < 0 || index >= subItems.size) {
                return
            }

            val subItem = subItems[index]
            // Sub-items typed Look apply by guid; every other type goes to the SKU path with both
            // SKU ids.
            if ("Look".equals(subItem.type, ignoreCase = true)) {
                applyLook(subItem.guid)
            } else {
                applySku(subItem.skuGUID, subItem.skuItemGUID)
            }
        }
    }

    /**
     * Queries the look, then on the io scheduler downloads missing components, builds the effect
     * from the camera's ApplyEffectCtrl and applies it, showing the look name on success; the busy
     * session closes when the query finishes, not when the effect is applied.
     */
    private fun applyLook(lookGuid: String) {
        val busySession = showBusyIndicator()
        disposables.add(
                Single.wrap(PanelDataCenter.queryLook(lookGuid))
                        .observeOn(Schedulers.io())
                        .doFinally(busySession::close)
                        .subscribe(
                                { look ->
                                    FluentFutures.from(DownloadMakeupHelper.checkLookAndDownloadMissingComponent(look))
                                            .transformAsync { ignore -> BasePanelFragment.buildLookEffect(livePreviewCameraCtrl.getCamera().getApplyEffectCtrl(), look) }
                                            .transformAsync { effectConfig -> FluentFutures.from(livePreviewCameraCtrl.getCamera().applyEffect(effectConfig!!)) }
                                            .addCallback(object : FutureCallback<ApplyEffectCtrl.EffectConfig?> {
                                                override fun onSuccess(result: ApplyEffectCtrl.EffectConfig?) {
                                                    if (result != null) {
                                                        livePreviewCameraCtrl.showEffectName(PanelDataCenter.getLookName(result.lookGuid()))
                                                    }
                                                }

                                                override fun onFailure(t: Throwable) {
                                                    Log.e(TAG, "apply look failed", t)
                                                }
                                            })
                                },
                                RxErrorHandlers.rxErrorHandlerWithLog
                        )
        )
    }

    @SuppressLint("CheckResult")
    private fun applySku(skuGuid: String, skuItemGuid: String) {
        Single.fromCallable(
                Callable<Boolean> {
                    return@Callable false
                }
        )
    }

    private fun showPurchaseSuccessDialog() {
        // The dialog appears only while both fragment and activity pass their checks; OK sets
        // RESULT_OK and finishes the host activity.
        if (ActivityChecks.allOf(ActivityChecks.forFragment(this), ActivityChecks.forActivity(activity)).pass()) {
            AlertDialog.AlertDialogBuilder(activity!!).withoutTitle()
                    .setMessage(R.string.purchased_successfully).setPositiveButton(R.string.dialog_Ok) { _, _ ->
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }.show()
        }
    }

    private fun showMoreErrorDialog() {
        // Uses the same checks and OK handling as the purchase dialog; every deeplink failure ends
        // here.
        if (ActivityChecks.allOf(ActivityChecks.forFragment(this), ActivityChecks.forActivity(activity)).pass()) {
            AlertDialog.AlertDialogBuilder(activity!!).withoutTitle()
                    .setMessage(R.string.more_error).setPositiveButton(R.string.dialog_Ok) { _, _ ->
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }.show()
        }
    }

    fun setCameraCtrl(cameraCtrl: MediaButtonsCameraCtrl) {
        // Must be called before any look is applied, because applyLook uses this field.
        livePreviewCameraCtrl = cameraCtrl
    }

    fun onFling(direction: FlingGestureListener.Direction) {
        if (FlingGestureListener.Direction.LEFT == direction) {
            // Left moves forward and right moves back, wrapping around: with three sub-items, left
            // from 2 gives 3 and wraps to 0, and right from 0 gives -1 and wraps to 2.
            selectedIndex++
        } else if (FlingGestureListener.Direction.RIGHT == direction) {
            selectedIndex--
        }
        if (selectedIndex < 0) {
            // With no sub-items this sets -1, and applyEffect's bounds check makes the call do
            // nothing unless the type is Look.
            selectedIndex = subItems.size - 1
        } else if (selectedIndex >= subItems.size) {
            selectedIndex = 0
        }
        updatePreviewInfo(selectedIndex)
        applyEffect(selectedIndex)
    }

    fun reapplyEffect() {
        // Applies the current selection again without moving it or notifying the page.
        applyEffect(selectedIndex)
    }

    fun onPurchaseResult(purchased: Boolean, unlockItemSuccess: Boolean) {
        // Only a successful unlock shows the dialog; the purchased flag is not read.
        if (unlockItemSuccess) {
            showPurchaseSuccessDialog()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "LivePreviewWebViewFragment"
    }
}
