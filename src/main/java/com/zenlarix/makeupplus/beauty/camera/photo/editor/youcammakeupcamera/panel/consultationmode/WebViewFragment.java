/*
 * Shows a web page in a WebView configured by a Setting parsed from the fragment arguments.
 * onCreate reads the URL, tracking source, browser-mode flag and setting string. onActivityCreated
 * then builds the WebView and loads the stored URL, sets up pull-to-refresh, and wraps the WebView
 * in a JsBridge, in that order. loadUrl adds utm_source, a default scheme and, in browser mode,
 * launch-source parameters; it loads the page directly or, once a page has loaded, may route the
 * URL through the bridge. onDestroyView destroys the WebView, after which loadUrl only stores the
 * URL.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.utility.js.YouCamEvent;
import com.cyberlink.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.cyberlink.uma.UMAUniqueID;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.perfectcorp.model.Model;
import com.perfectcorp.tracking.LaunchTracker;
import com.pf.common.AppContext;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UriBuilder;

import java.io.File;
import java.util.concurrent.Callable;

public class WebViewFragment extends Fragment {
    private static final String TAG = "WebViewFragment";

    /**
     * Static, so all instances share one cache directory; getCacheDirectory fills it lazily and
     * resets it to null when the directory cannot be created.
     */
    private static File appCacheDir;

    /**
     * Defaults used when the arguments carry no setting string: JavaScript and wide viewport on,
     * zoom and pull-to-refresh off, cache mode LOAD_DEFAULT.
     */
    public static class Setting extends Model {
        boolean javaScriptEnabled = true;
        boolean wideViewport = true;
        boolean zoomControls;
        boolean refreshEnabled;
        int cacheMode = WebSettings.LOAD_DEFAULT;
    }

    protected com.cyberlink.beautycircle.utility.js.JsBridge jsEvents;

    protected WebView webView;
    protected BiDirectionSwipeRefreshLayout refreshLayout;

    protected String url = "";
    private boolean browserMode;
    protected boolean resumed;
    private String urlSource;
    private WebSettings webSettings;
    private Setting setting;

    /**
     * Set after the first load request and never cleared; this is what lets loadUrl route later
     * URLs through the JavaScript bridge.
     */
    private boolean pageLoaded = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_fragment_layout, container, false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default is made first, so setupWebView has a Setting even when there are no
        // arguments or no setting string.
        this.setting = new Setting();
        final Bundle data = getArguments();
        if (data != null) {
            this.url = data.getString("WebViewFragment_PARAM_WEB_URL");
            final String setting = data.getString("WebViewFragment_WEB_SETTING");
            this.urlSource = data.getString("WebViewFragment_WEB_URL_SOURCE");
            this.browserMode = data.getBoolean("WebViewFragment_WEB_BROWSER_MODE");
            if (!TextUtils.isEmpty(setting)) {
                this.setting = Model.parse(Setting.class, setting);
            }
        }
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        resumed = true;
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupWebView();
        setupRefreshLayout();
        // Created after setupWebView has issued the first load, so jsEvents is still null during
        // that load.
        jsEvents = new com.cyberlink.beautycircle.utility.js.JsBridge(webView);
    }

    private void setupWebView() {
        // A WebView left from an earlier setup is destroyed before the view is looked up again.
        if (webView != null) {
            webView.destroy();
        }

        if (getView() == null) {
            return;
        }

        webView = (WebView) getView().findViewById(R.id.web_view);
        if (webView==null){
            return;
        }
        webSettings = webView.getSettings();
        // setWebContentsDebuggingEnabled exists from API 19, and it is turned on only for debug
        // builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppContext.isDebugBuild()) {
            webView.setWebContentsDebuggingEnabled(true);
        }
        attachWebViewClient(webView);

        if (setting.javaScriptEnabled) {
            webSettings.setJavaScriptEnabled(true);
            addJsInterface(webView);
        }

        if (setting.wideViewport) {
            webSettings.setUseWideViewPort(true);
        }
        webSettings.setLoadWithOverviewMode(true);
        if (setting.zoomControls) {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        String userAgent = webSettings.getUserAgentString();
        // The user agent gains a suffix of the form " (package version id)", built from the
        // package name, BcLib.getVersionName and UMAUniqueID.getId.
        userAgent += " (" + AppContext.getContext().getPackageName() + " " + BcLib.getVersionName() + " " + UMAUniqueID.getId(AppContext.getContext()) + ")";
        webSettings.setUserAgentString(userAgent);
        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Database storage goes to the app-private directory named database; the app cache path is
        // set only if the shared cache directory exists.
        String dir = AppContext.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dir);
        appCacheDir = getCacheDirectory(AppContext.getContext());
        if (appCacheDir != null) {
            webSettings.setAppCachePath(appCacheDir.getPath());
        }
        setCacheMode(setting.cacheMode);

        // createInstance must come before CookieSyncManager.getInstance, which the startSync call
        // below relies on.
        CookieSyncManager.createInstance(getActivity());
        try {
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().acceptCookie();
        } catch (Exception e) {
            Log.warn(TAG, e.toString());
        }
        CookieSyncManager.getInstance().startSync();
        // Loads the URL read in onCreate, or one stored by an earlier loadUrl call made while
        // there was no WebView.
        loadUrl(url);
    }

    public void loadUrl(String url) {
        loadUrl(url, false);
    }

    public void loadUrl(String url, boolean callApiIfPossible) {
        if (!TextUtils.isEmpty(url)) {
            final String requestedUrl = url;
            url = appendTrackingParams(url);
            Uri uri = Uri.parse(url);
            if (uri.getScheme() == null) {
                url = "http://" + url;
            }
            if (browserMode) {
                UriBuilder builder = new UriBuilder(url);
                builder.appendQueryParameter("initial_source", LaunchTracker.getInitialSource());
                builder.appendQueryParameter("initial_id", LaunchTracker.getInitialId());
                url = builder.build();
            }
            if (webView != null) {
                Log.debug("WebView Load Url:" + url);
                webView.stopLoading();
                if (pageLoaded && callApiIfPossible) {
                    if (jsEvents != null) {
                        YouCamEvent.loadUrl(jsEvents, url);
                    }
                } else {
                    webView.loadUrl(url);
                }
                pageLoaded = true;
            } else {
                // With no web view yet, the URL as given is kept and built and loaded later by
                // setupWebView.
                this.url = requestedUrl;
            }
        } else {
            ToastUtils.showDebug("[DiscoverFragment] Url is empty");
        }
    }

    private String appendTrackingParams(String url) {
        UriBuilder builder = new UriBuilder(url);
        builder.appendQueryParameter("utm_source", this.urlSource);
        return builder.build();
    }

    /**
     * Returns null for a null context. Because a failed mkdirs resets the shared field to null,
     * the next call builds the File again and retries.
     */
    public static File getCacheDirectory(Context context) {
        if (context == null) {
            return null;
        }
        if (appCacheDir == null) {
            appCacheDir = new File(context.getCacheDir(), "org.chromium.android_webview");
        }
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                appCacheDir = null;
            }
        }
        return appCacheDir;
    }


    @Override
    public void onDestroyView() {
        releaseWebView();
        super.onDestroyView();
    }


    /**
     * Nulling the field makes later loadUrl calls store the URL instead of using a destroyed
     * WebView.
     */
    private void releaseWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * A plain WebViewClient keeps link navigation inside this WebView; subclasses can install a
     * different client by overriding attachWebViewClient.
     */
    private final WebViewClient webViewClient = new WebViewClient();
    /**
     * Pulling to refresh only hides the spinner at once; the page is not reloaded.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Cache-first mode is kept only offline: LOAD_CACHE_ELSE_NETWORK becomes LOAD_DEFAULT when a
     * network is available, and any other mode passes through unchanged. Does nothing before
     * setupWebView has fetched the settings.
     */
    private void setCacheMode(int cacheMode) {
        if (webSettings != null) {
            if (cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK && ConnectionUtils.isNetworkAvailable()) {
                cacheMode = WebSettings.LOAD_DEFAULT;
            }
            Log.debug("WebView updateCacheMode:" + cacheMode);
            webSettings.setCacheMode(cacheMode);
        }
    }

    /**
     * Only called when JavaScript is enabled in the Setting; page scripts reach the object under
     * the name it reports.
     */
    protected void addJsInterface(WebView webView) {
        JsInterface jsInterface = createJsInterface(webView);
        webView.addJavascriptInterface(jsInterface, jsInterface.getInterfaceName());
    }

    protected JsInterface createJsInterface(WebView webView) {
        return new DefaultJsInterface();
    }

    /**
     * From API 17, page scripts can call only methods annotated with JavascriptInterface, so
     * implementations must keep the annotation on action.
     */
    public interface JsInterface {
        String getInterfaceName();

        @JavascriptInterface
        void action(String action, String data);
    }

    /**
     * Registered under the name control and ignores every action; subclasses supply real handling
     * through createJsInterface.
     */
    public static class DefaultJsInterface implements JsInterface {
        private static final String JS_INTERFACE_NAME = "control";

        @Override
        public String getInterfaceName() {
            return JS_INTERFACE_NAME;
        }

        @Override
        @JavascriptInterface
        public void action(String action, String data) {
        }
    }

    protected void attachWebViewClient(WebView webView) {
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Exceptions from building the call or from executing it, including a null jsEvents, are
     * logged and not rethrown.
     */
    protected void executeJsEvent(Callable<com.cyberlink.beautycircle.utility.js.JsBridge.JsCall> jsEventBuilder) {
        try {
            this.jsEvents.execute(jsEventBuilder.call());
        } catch (Exception ex) {
            Log.e(TAG, "executeJSEvent exception", ex);
        }
    }

    private void setupRefreshLayout() {
        if (getView() == null) {
            return;
        }
        refreshLayout = (BiDirectionSwipeRefreshLayout) getView().findViewById(R.id.pull_to_refresh_layout);
        if (refreshLayout == null) {
            return;
        }
        // All four color slots use the same main-style color. With refresh off, the layout is
        // disabled so the pull gesture does nothing.
        if (setting.refreshEnabled) {
            refreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style);
            refreshLayout.setOnRefreshListener(refreshListener);
        } else {
            refreshLayout.setEnabled(false);
        }
    }
}
