/*
 * Shows a consultation web page in a WebView fragment and links it to the app through a JavaScript
 * interface named "control". onCreate reads the virtual try-on type from the arguments,
 * onActivityCreated queues a JS call that passes that type to the page, and the WebViewClient
 * flushes jsEvents each time a page finishes loading. The page answers through action: a try-on
 * result hands its SKU item GUIDs to SkuManager and then notifies the listener, while a back
 * request only notifies it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationJsBridge;
import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

public class ConsultationWebFragment extends WebViewFragment {
    private String virtualType;
    private ConsultationListener listener;

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished load, reloads included.
            jsEvents.flush();
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreate runs before onActivityCreated, so virtualType is already read when
        // createControlBridge builds the call.
        executeJsEvent(this::createControlBridge);
    }

    private com.cyberlink.beautycircle.utility.js.JsBridge.JsCall createControlBridge() throws Exception {
        return ConsultationJsBridge.setVirtualTryOnTypeCall(virtualType);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments virtualType stays null and is passed on as null to the JS call and
            // the bridge.
            virtualType = getArguments().getString("WebViewFragmentWEB_VIRTUAL_TYPE");
        }
    }

    @Override
    protected WebViewFragment.JsInterface createJsInterface(WebView webView) {
        // The type is copied into the bridge when it is created; later changes to the field do not
        // reach it.
        return new JsControlBridge(webView, this, virtualType);
    }

    @Override
    protected void attachWebViewClient(WebView webView) {
        webView.setWebViewClient(webViewClient);
    }

    public void setListener(final ConsultationListener listener) {
        this.listener = listener;
    }

    public void notifyBackToApp() {
        // Both notify methods do nothing while no listener is set.
        if (listener != null) {
            listener.onBackToApp();
        }
    }

    public void notifyTryOnResult() {
        if (listener != null) {
            listener.onTryOnResult();
        }
    }

    @KeepAnnotation
    @SuppressWarnings("unused")
    private static final class VirtualTryOnResult {
        /**
         * Defaults to an empty list, so a payload without this key yields an empty list rather
         * than null.
         */
        @SerializedName("skuItemGUIDs")
        private final List<String> skuItemGUIDs = Collections.emptyList();
    }

    static class JsControlBridge extends WebViewFragment.DefaultJsInterface {
        protected final Gson gson = new GsonBuilder().create();

        private final WebView webView;
        private final ConsultationWebFragment fragment;
        private final String virtualType;

        JsControlBridge(WebView webView, ConsultationWebFragment fragment, String virtualType) {
            this.webView = webView;
            this.fragment = fragment;
            this.virtualType = virtualType;
        }

        @Override
        public String getInterfaceName() {
            return "control";
        }

        @JavascriptInterface
        @Override
        public void action(String actionName, String jsonString) {
            // Names are compared ignoring case; any other action name is ignored.
            if ("virtualTryOnResult".equalsIgnoreCase(actionName)) {
                VirtualTryOnResult virtualTryOnResult = gson.fromJson(jsonString, VirtualTryOnResult.class);
                SkuManager.getInstance().addPendingGuids(virtualType, virtualTryOnResult.skuItemGUIDs);
                // Methods marked @JavascriptInterface are called on a WebView background thread,
                // so listener calls are handed to Globals.post; the GUIDs are stored in SkuManager
                // before that post.
                Globals.post(fragment::notifyTryOnResult);
            } else if ("backToAPP".equalsIgnoreCase(actionName)) {
                Globals.post(fragment::notifyBackToApp);
            }
        }
    }

    public interface ConsultationListener {
        void onBackToApp();

        void onTryOnResult();
    }
}
