/*
 * Hosts a hybrid in-app store page in the inherited WebView and bridges it to the app's purchase
 * and item logic. A page URL gets its lang query value rewritten to the platform language; with no
 * usable URL, the base store URL is fetched once network initialisation finishes. Navigation to
 * ymk-scheme links goes to IAPWebStoreHelper.handleWebAction or an ACTION_VIEW intent. Page JS
 * events and calls on the "ymk" JsBridge drive back handling, layout, readiness and item download,
 * use or free try, while purchase state and item download status go back to the page as events
 * through jsHandler. Listeners follow the lifecycle: connectivity receiver and helper listener on
 * resume, receiver and pending init task dropped on pause, remaining listeners and iapHandler
 * released on destroy.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.cyberlink.beautycircle.utility.js.JsBridgeUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.WebViewBroadcastReceiver;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.LoadingOverlay;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActivityResultHandler;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPStruct;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import w.dialogs.AlertDialog;

/**
 * WebView Activity for shopping.
 * */
public class IAPWebViewActivity extends WebViewerExActivity implements WebViewBroadcastReceiver.NetworkListener, IAPWebStoreHelper.ItemActionListener{
    /**
     * Created in registerReceiver with this activity as listener, registered with ConnectionUtils
     * in onResume and unregistered in onPause, so connect and disconnect callbacks follow the
     * resumed period.
     */
    private WebViewBroadcastReceiver webViewReceiver;
    /**
     * Kept so onDestroy can unregister the same lambda instance that onCreate passed to
     * Globals.registerFinishCallback.
     */
    private Runnable finishCallback;
    protected ActivityResultHandler backHandler;
    private IAPUtils iapHandler;
    /**
     * Set in onPause and cleared in onResume; handleBack reads it so a back press while paused
     * leaves the activity instead of stepping back through web history.
     */
    protected boolean paused;
    /**
     * URL that counts as no page: loadUrl and isBlankPage compare against it to decide whether the
     * base store URL must be fetched.
     */
    public static String blankUrl = "about:blank";
    /**
     * Callback handle for the network init future registered in loadUrl; onPause cancels it when
     * it has not finished yet.
     */
    protected FutureHelper.TaskHandle pendingTask;
    /**
     * Volatile so a value written through setItemMetaData is visible to the reads in
     * requestItemInfo and sendItemInfo.
     */
    volatile IAPWebStoreHelper.ItemMetaData itemMetaData;
    /**
     * Set by the page's "web_ready" event; the retry button in showNetworkErrorDialog reloads
     * currentUrl directly while it is still false.
     */
    protected boolean webReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The registered callback finishes this activity unless it is already finishing.
        Globals.registerFinishCallback(finishCallback = () -> finishSafely());
        StatusManager.getInstance().setImagePath("IAPProWebViewActivity");
        if (webView != null) {
            // Page scripts reach the JsBridge methods through the global object named "ymk".
            webView.addJavascriptInterface(new JsBridge(), "ymk");
        }
        iapHandler = new IAPUtils();
        setupWebView();
        backHandler = new ActivityResultHandler();
        // Must run in onCreate: onResume registers webViewReceiver and onDestroy dereferences it
        // without a null check.
        registerReceiver();
    }


    private void finishSafely() {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Hides the navigation bar and header, turns off pull-to-refresh and the progress display, and
     * pins text zoom at 100% so system font scaling does not alter the page layout.
     */
    private void setupWebView() {
        setNavigationBarHidden(true);
        setHeaderHidden(true);
        refreshLayout.setEnabled(false);
        setShowProgress(false);
        autoShowLoadingDialog = false;
        hybridMode = true;
        if (webView != null) {
            webView.getSettings().setTextZoom(100);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setBuiltInZoomControls(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshIapState();
    }

    @Override
    protected boolean handleBack() {
        if (PermissionChecker.of(this).pass()) {
            if (!paused && webView != null && webView.canGoBack())
                webView.goBack();
            else if (Globals.shouldOpenLauncher(this)) {
                startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
                finish();
            } else {
                finish();
            }
        }
        return true;
    }


    /**
     * Returns without a dialog when the network is up and a real page is showing. Ok finishes the
     * activity; Retry with a connection reloads currentUrl, and without one shows this dialog
     * again.
     */
    public void showNetworkErrorDialog() {
        if (ConnectionUtils.isNetworkAvailable(this) && !isBlankPage())
            return;
        new AlertDialog.Builder(this)
                .setupDefault()
                .setNegativeButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.more_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ConnectionUtils.isNetworkAvailable(getApplicationContext())) {
                            loadUrl(currentUrl);
                            if (!webReady || isBlankPage())
                                loadCurrentUrl();
                        } else {
                            showNetworkErrorDialog();
                        }
                    }
                })
                .setMessage(R.string.network_not_available)
                .show();
    }

    /**
     * A null, empty or blank URL starts the base-URL fetch. A real URL whose lang differs from
     * Value.getPlatformInfo() ignoring case is rewritten and loaded: with lang=a and platform info
     * b, currentUrl becomes the same URL with lang=b. A real URL with no lang or a matching one is
     * left as loaded.
     */
    public void loadUrl(String url) {
        if (!TextUtils.isEmpty(url) && !url.equals(blankUrl)) {
            String defLang = Uri.parse(url).getQueryParameter("lang");
            if (!TextUtils.isEmpty(defLang) && !Value.getPlatformInfo().equalsIgnoreCase(defLang)) {
                currentUrl = replaceLangParam(url, Value.getPlatformInfo());
                loadCurrentUrl();
            }
        } else {
            LoadingOverlay.showWaitingCursor(Globals.ActivityType.WebViewer, R.id.dialogExContainer);
            // The waiting cursor shows until the init future completes; on success an empty base
            // URL leads to the server error dialog instead of a load.
            pendingTask = FutureHelper.addCallback(NetworkSchedulers.getInstance().getInitFuture(), new FutureCallbackAdapter<String>() {
                @Override
                public void onFailure(Throwable t) {
                    LoadingOverlay.hideWaitingCursor(Globals.ActivityType.WebViewer);
                }
                @Override
                public void onSuccess(String result) {
                    LoadingOverlay.hideWaitingCursor(Globals.ActivityType.WebViewer);
                    currentUrl = IAPWebStoreHelper.getBaseUrl(false);
                    if (TextUtils.isEmpty(currentUrl)) {
                        // Posted to the main thread because the dialog is UI work and this
                        // callback's thread is not fixed here.
                        AppContext.runOnMainThread(() -> showServerErrorDialog());
                    } else {
                        loadCurrentUrl();
                    }
                }

                private void showServerErrorDialog() {
                    new AlertDialog.Builder(IAPWebViewActivity.this)
                            .setupDefault()
                            .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onExitClick(dialog, which))
                            .setNegativeButton(R.string.more_retry, (dialog, which) -> onRetryClick(dialog, which))
                            .setMessage(R.string.network_server_not_available)
                            .show();
                }

                private void onExitClick(DialogInterface dialog, int which) {
                    handleBack();
                }

                // Retry restarts the whole fetch, including the waiting cursor and a new
                // pendingTask.
                private void onRetryClick(DialogInterface dialog, int which) {
                    loadUrl(null);
                }

            });
        }
    }

    /**
     * Clears the query and appends each parameter name again in the order getQueryParameterNames
     * returns them, swapping only the value of a key equal to "lang" ignoring case. Example:
     * ?a=1&LANG=x with lang y gives ?a=1&LANG=y. Because getQueryParameter returns the first
     * value, repeated keys keep a single value.
     */
    private static String replaceLangParam(String url, String lang) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String key : uri.getQueryParameterNames()) {
            if ("lang".equalsIgnoreCase(key)) {
                builder.appendQueryParameter(key, lang);
            } else {
                builder.appendQueryParameter(key, uri.getQueryParameter(key));
            }
        }
        return builder.build().toString();
    }

    private void loadCurrentUrl() {
        if (webView == null) {
            return;
        }
        webView.loadUrl(currentUrl);
        // Marks for the base activity that a page load has been issued.
        pageRequested = true;
    }

    /**
     * A WebView with no URL yet counts as blank; with no WebView at all the result is false.
     */
    private boolean isBlankPage() {
        return webView != null && (webView.getUrl() == null || webView.getUrl().equals(blankUrl));
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        showNetworkErrorDialog();
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            return true;
        }
        String scheme = uri.getScheme();
        String topic = uri.getHost();
        if (!TextUtils.isEmpty(scheme) && "ymk".equals(scheme)) {
            if (topic != null) {
                IAPWebStoreHelper.handleWebAction(this, topic, uri, iapHandler, backHandler);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Log.e("IAPWebViewActivity", "Not support deeplink : " + uri.toString());
                    return false;
                }
            }
        }
        return TextUtils.isEmpty(scheme) ||
                (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme));
    }

    @Override
    protected void onResume() {
        IAPWebStoreHelper.addListener(this);
        // Cleared before super.onResume so the back logic sees the activity as active during
        // resume.
        paused = false;
        super.onResume();
        if (webView != null) {
            // On the first resume the URL is usually null, which starts the base-URL fetch; later
            // resumes only rewrite lang if the platform language changed.
            loadUrl(webView.getUrl());
        }
        ConnectionUtils.registerReceiver(this, webViewReceiver);
        backHandler.resumePendingAction();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
        Globals.getInstance().setPausedPage("editView");
        try {
            // Exceptions from unregistering are swallowed so the pending init task below is still
            // cancelled.
            if (webViewReceiver != null)
                ConnectionUtils.unregisterReceiver(this, webViewReceiver);
        } catch (Exception e) {
        }
        if (pendingTask != null && !pendingTask.isDone()) {
            pendingTask.cancel();
        }
    }

    @Override
    public void onDestroy() {
        if (finishCallback != null) {
            Globals.unregisterFinishCallback(finishCallback);
        }
        super.onDestroy();
        IAPWebStoreHelper.removeListener(this);
        webViewReceiver.setListener(null);
        iapHandler.dispose();
    }

    @Override
    public void handleJsEvent(final String eventArg, final String eventName, Model model) {
        switch (eventName) {
            case "action_back":
                handleBack();
                break;
            case "layout":
                setNavigationBarHidden(!Boolean.valueOf(eventArg).booleanValue());
                setHeaderHidden(!Boolean.valueOf(eventArg).booleanValue());
                break;
            case "web_ready":
                webReady = true;
                if (jsHandler != null) {
                    jsHandler.onReady();
                }
                break;
            case "iap_error":
                if(IAPInfo.getInstance().hasPremiumAccess()){
                    ToastUtils.show(R.string.restored_successfully);
                }else{
                    Log.w("IAPWebViewActivity", eventArg);
                    ToastUtils.show(R.string.more_error);
                }
                handleBack();
                break;
            default:
                interactionHandled = true;
                if (jsHandler != null) {
                    JsBridgeUtils.sendEvent(jsHandler, model);
                }
                break;
        }
    }

    /**
     * INVISIBLE rather than GONE, so the header keeps its space in the layout.
     */
    public void setHeaderHidden(boolean hidden) {
        if(headerView != null) {
            headerView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 48144:
                backHandler.onLoginResult(resultCode);
                break;
            case 1205:
                if (resultCode == Activity.RESULT_OK) {
                    refreshIapState();
                }
                break;
            default:
                break;
        }

        if (!iapHandler.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each method parses the JSON string from the page into a request struct with Model.parse and
     * ignores input that parses to null. Android calls JavascriptInterface methods on a WebView
     * background thread, not the main thread.
     */
    public class JsBridge extends WebViewerActivity.JsInterface {
        @JavascriptInterface
        public void downloadItem(String model) {
            IAPStruct.DownloadItemResponse item = Model.parse(IAPStruct.DownloadItemResponse.class, model);
            if (item != null) {
                IAPWebStoreHelper.downloadItem(item.item, item.eid, item.type);
            }
        }

        @JavascriptInterface
        public void useItem(String model) {
            IAPStruct.UseItemResponse item = Model.parse(IAPStruct.UseItemResponse.class, model);
            if (item != null) {
                IAPWebStoreHelper.useItem(IAPWebViewActivity.this, item);
            }
        }

        @JavascriptInterface
        public void freeTry(String model) {
            IAPStruct.FreeTryResponse item = Model.parse(IAPStruct.FreeTryResponse.class, model);
            if (item != null) {
                IAPWebStoreHelper.openFreeTry(IAPWebViewActivity.this, item);
            }
        }
    }

    @Override
    public void onConnected() {
        // notify js that the network is connected
        IAPStruct.BCEventAppRequest event = new IAPStruct.BCEventAppRequest();
        event.eid = "nf.gb.net.connect";
        if (webView != null) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        if (jsHandler != null) {
            JsBridgeUtils.sendEvent(jsHandler, event);
        }
    }

    @Override
    public void onDisconnected() {
        // notify js that the network is disconnected
        IAPStruct.BCEventAppRequest event = new IAPStruct.BCEventAppRequest();
        event.eid = "nf.gb.net.disconnect";
        if (webView != null) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        if (jsHandler != null) {
            JsBridgeUtils.sendEvent(jsHandler, event);
        }
        showNetworkErrorDialog();
    }

    /**
     * Stored for requestItemInfo; without it no item update is ever sent to the page.
     */
    public void setItemMetaData(IAPWebStoreHelper.ItemMetaData itemMetaData) {
        this.itemMetaData = itemMetaData;
    }

    /**
     * The state event goes out right away; the item update follows once getDownloadStatus emits
     * and the result is delivered on the main thread.
     */
    public void refreshIapState() {
        requestItemInfo();
        sendIapState();
    }

    /**
     * The payload carries two flags, premium access and restored, both read from IAPInfo.
     */
    public void sendIapState() {
        if (jsHandler != null) {
            IAPStruct.BCEventAppRequest event = new IAPStruct.BCEventAppRequest();
            event.eid = "nf.iap.state.update";
            event.payload = new IAPStruct.PayloadIapState(IAPInfo.getInstance().hasPremiumAccess(), IAPInfo.getInstance().isRestored());
            JsBridgeUtils.sendEvent(jsHandler, event);
        }
    }

    /**
     * Does nothing until both the JS handler and item metadata exist; the subscription is tracked
     * through addDisposable and errors go to RxSchedulers.ON_ERROR.
     */
    public void requestItemInfo() {
        if (jsHandler != null && itemMetaData != null) {
            addDisposable(
                IAPWebStoreHelper.getDownloadStatus(itemMetaData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((url) -> sendItemInfo(url), RxSchedulers.ON_ERROR)
            );
        }
    }

    /**
     * Sends a one-element list holding the item's guid, the URL from getDownloadStatus and a true
     * flag.
     */
    private void sendItemInfo(String url) throws Exception {
        IAPStruct.BCEventItemInfoRequest event = new IAPStruct.BCEventItemInfoRequest();
        IAPStruct.PayloadItemInfo payload = new IAPStruct.PayloadItemInfo(itemMetaData.guid, url, true);
        event.eid = "nf.ts.item.update";
        event.payload = new ArrayList<>();
        event.payload.add(payload);
        JsBridgeUtils.sendEvent(jsHandler, event);
    }

    private void registerReceiver() {
        webViewReceiver = new WebViewBroadcastReceiver();
        webViewReceiver.setListener(this);
    }
}
