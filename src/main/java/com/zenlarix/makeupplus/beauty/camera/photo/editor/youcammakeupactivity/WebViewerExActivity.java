/*
 * Hosts one WebView page, built in code in onCreate from the intent's extras: a top bar, a
 * progress line, pull-to-refresh, an overlay frame and a back/forward/reload bar. configureWebView
 * attaches the clients. Their callbacks keep currentUrl, the top bar, the progress line, the busy
 * session and the script bridge's ready state in step with each load. Subclasses change the
 * behaviour by overriding configureWebView, shouldOverrideUrlLoading, isTopBarHidden,
 * isExpiredPage, getPageName and handleBackPressed, and they read the protected fields this class
 * keeps up to date.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.beautycircle.utility.js.JsBridge.JsCall;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;

import java.util.UUID;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * The in-app web page. Extras: RedirectUrl (the page), Title, TopBarStyle (2: back arrow, else a
 * close mark), HideTopBar, PULL_TO_REFRESH (default on) and the BACK_TARGET_INTENT to start when
 * the page is left. Links of the web load in the page; other schemes (the app's own links,
 * mail, store) go to the app that takes them.
 */
public class WebViewerExActivity extends BaseFragmentActivity {
    /** The status-manager session of the images a web page works on. */
    public static final UUID STATUS_SESSION = UUID.randomUUID();

    private static final String TAG = "WebViewerExActivity";
    /**
     * The TopBarStyle value that gives the back arrow; every other value, including the default 0,
     * gives the close mark.
     */
    private static final int TOP_BAR_STYLE_BACK = 2;

    /**
     * Null when the device could not create a WebView; every use checks for that.
     */
    protected WebView webView;
    /** The page this screen was opened for. */
    protected String pageUrl = "";
    /** The page last asked for. */
    protected String currentUrl = "";
    protected SwipeRefreshLayout refreshLayout;
    protected View headerView;
    /** Set by pages that talk to the app; they tell it themselves when they are ready. */
    protected boolean hybridMode;
    /** Shows a busy indicator while a page loads. */
    protected boolean autoShowLoadingDialog = true;
    /**
     * Set by openUrl once a load has been asked for; nothing here resets it.
     */
    protected boolean pageRequested;
    /** Set once the page's script handled a user action; back then walks the page history first. */
    protected boolean interactionHandled;
    protected JsHandler jsHandler;

    /**
     * Created in buildContent and used by the client callbacks, so buildContent must run before
     * configureWebView.
     */
    private TextView titleView;
    private View navigationBar;
    private ProgressBar progressBar;
    /**
     * Read in onPageStarted; setShowProgress changes it.
     */
    private boolean showProgress = true;
    private boolean hideTopBarExtra;
    /**
     * A Title extra wins over the page's own title, which onReceivedTitle then ignores.
     */
    private boolean titleGiven;
    /**
     * Open from a page start until that load finishes, a main-frame error arrives or onDestroy
     * runs.
     */
    private BusySession loadingSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final String title = intent.getStringExtra("Title");
        final String url = intent.getStringExtra("RedirectUrl");
        // A missing RedirectUrl becomes "", so the isEmpty checks below skip loading and give the
        // top bar a null Uri.
        pageUrl = url == null ? "" : url;
        currentUrl = pageUrl;
        hideTopBarExtra = intent.getBooleanExtra("HideTopBar", false);
        // Views are built first because the title, refresh and top-bar steps below use them.
        setContentView(buildContent(intent.getIntExtra("TopBarStyle", 0)));
        titleGiven = !TextUtils.isEmpty(title);
        if (titleGiven) {
            titleView.setText(title);
        }
        refreshLayout.setEnabled(intent.getBooleanExtra("PULL_TO_REFRESH", true));
        applyTopBar(TextUtils.isEmpty(pageUrl) ? null : Uri.parse(pageUrl));
        if (webView != null) {
            // Created before configureWebView, so onPageFinished of the first load already finds
            // it.
            jsHandler = new JsHandler(webView);
            configureWebView(webView);
            // Settings and clients are in place before the first load, so that load runs with
            // script enabled and reports its progress.
            if (!TextUtils.isEmpty(pageUrl)) {
                openUrl(pageUrl);
            }
        }
    }

    private View buildContent(int topBarStyle) {
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final int pad = dp(12);
        final TextView backView = new TextView(this);
        // Only the symbol differs between styles; both call onBackPressed.
        backView.setText(topBarStyle == TOP_BAR_STYLE_BACK ? "\u2039" : "\u2715");
        backView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        backView.setPadding(pad, pad, pad, pad);
        backView.setContentDescription(getString(android.R.string.cancel));
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView = new TextView(this);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(0, pad, pad, pad);
        header.addView(backView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        headerView = header;
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        final FrameLayout container = new FrameLayout(this);
        container.setId(R.id.dialogExContainer);
        refreshLayout = new SwipeRefreshLayout(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (webView != null) {
                    webView.reload();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // The WebView constructor can throw on devices without a working provider.
        try {
            webView = new WebView(this);
            refreshLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (RuntimeException e) {
            // A device without a working WebView provider shows the screen without a page.
            Log.e(TAG, "No WebView", e);
            webView = null;
        }
        container.addView(refreshLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Screens built on this one (the opening tutorial) show their own views over the page here.
        final FrameLayout previewContainer = new FrameLayout(this);
        previewContainer.setId(R.id.layout_preview_container);
        previewContainer.setVisibility(View.GONE);
        container.addView(previewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The navigation bar shows unless a subclass hides it with setNavigationBarHidden.
        navigationBar = buildNavigationBar();
        root.addView(navigationBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private View buildNavigationBar() {
        final LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        final String[] marks = {"\u2190", "\u2192", "\u21bb"};
        // Index 0 goes back, 1 goes forward and 2 reloads; back and forward do nothing when the
        // history has no entry in that direction.
        for (int i = 0; i < marks.length; ++i) {
            final int which = i;
            final TextView button = new TextView(this);
            button.setText(marks[i]);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            button.setPadding(0, dp(8), 0, dp(8));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView == null) {
                        return;
                    }
                    if (which == 0 && webView.canGoBack()) {
                        webView.goBack();
                    } else if (which == 1 && webView.canGoForward()) {
                        webView.goForward();
                    } else if (which == 2) {
                        webView.reload();
                    }
                }
            });
            bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        return bar;
    }

    private int dp(int value) {
        // Converts dp to whole pixels with Math.round, so dp(3) at density 1.5 is 4.5 pixels and
        // becomes 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /** Sets up the page's settings and clients; subclasses add their script interfaces. */
    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebView(WebView view) {
        final WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return WebViewerExActivity.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start, including redirects and followed links, updates currentUrl and
                // re-checks the top bar for the new address.
                currentUrl = url;
                applyTopBar(Uri.parse(url));
                if (showProgress) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                }
                // At most one busy session at a time, so a redirect while one is open does not
                // start another.
                if (autoShowLoadingDialog && loadingSession == null) {
                    loadingSession = createSession(500L, 0);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                closeLoading();
                // Pages that are not hybrid are marked ready for script events after each finished
                // load.
                if (!hybridMode && jsHandler != null) {
                    jsHandler.onReady();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of images or scripts inside the page are ignored; only a failed main
                // document stops the refresh spinner and closes the busy session.
                if (request.isForMainFrame()) {
                    Log.w(TAG, getPageName() + " failed to load " + request.getUrl() + ": " + error.getDescription());
                    refreshLayout.setRefreshing(false);
                    closeLoading();
                }
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Applies only when no Title extra was given.
                if (!titleGiven && title != null) {
                    titleView.setText(title);
                }
            }
        });
    }

    private void closeLoading() {
        if (loadingSession != null) {
            loadingSession.close();
            loadingSession = null;
        }
    }

    /**
     * Web links load in the page; any other scheme goes to the app that takes it, and the page
     * stays where it is.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // An empty address is swallowed; returning true keeps the WebView from loading it.
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        // Returning false lets the WebView itself load http, https and about addresses.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)) {
            return false;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Links of the app's own scheme go to DeepLinkActivity by explicit class, so they open in
        // this app and not in another that claims the scheme.
        if (getString(R.string.appscheme).equals(scheme)) {
            intent.setClass(this, DeepLinkActivity.class);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app for " + url, e);
        }
        // True in every other case, so the page stays where it is even when no app took the link.
        return true;
    }

    /** Loads the address in the page; one without a scheme is taken as http. */
    public void openUrl(String url) {
        if (TextUtils.isEmpty(url) || webView == null) {
            return;
        }
        final String href = Uri.parse(url).getScheme() == null ? "http://" + url : url;
        currentUrl = href;
        webView.loadUrl(href);
        pageRequested = true;
    }

    /** Runs the call off the main thread and hands its script to the page. */
    protected void runJsCall(Callable<JsCall> call) {
        // The callable runs on the io scheduler and its result comes back on the main thread,
        // where the script goes to the page; a failure is only logged.
        addDisposable(Single.fromCallable(call)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsCall>() {
                    @Override
                    public void accept(JsCall result) {
                        // Skips a null result and a missing bridge.
                        if (jsHandler != null && result != null) {
                            jsHandler.evaluate(result.toJavaScript());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        Log.w(TAG, "runJsCall", e);
                    }
                }));
    }

    /** The top bar is hidden when the HideTopBar extra asks for it. */
    protected boolean isTopBarHidden(Uri uri) {
        // The uri is unused here; applyTopBar passes each started page's address so overrides can
        // hide the bar per page.
        return hideTopBarExtra;
    }

    private void applyTopBar(Uri uri) {
        if (headerView != null) {
            headerView.setVisibility(isTopBarHidden(uri) ? View.GONE : View.VISIBLE);
        }
    }

    /** The bottom bar with back, forward and reload. */
    protected void setNavigationBarHidden(boolean hidden) {
        if (navigationBar != null) {
            navigationBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /** Whether the loading progress line shows. */
    protected void setShowProgress(boolean show) {
        showProgress = show;
        if (!show && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /** A page that tells the brand has expired; it cannot be left by back. */
    protected boolean isExpiredPage() {
        // Subclasses return true to stop handleBackPressed from leaving.
        return false;
    }

    /** The name of the page in logs. */
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected boolean handleBack() {
        // Routes the base activity's back handling to handleBackPressed, which always reports the
        // back press as handled.
        return handleBackPressed();
    }

    /**
     * Back walks the page history first; then the screen is left for its back-target intent, if
     * any, or closed. An expired page stays.
     */
    protected boolean handleBackPressed() {
        if (isExpiredPage()) {
            return true;
        }
        // A hybrid page keeps its history until its script has handled an interaction; other pages
        // go back in history whenever they can.
        if (webView != null && webView.canGoBack() && (interactionHandled || !hybridMode)) {
            webView.goBack();
            return true;
        }
        // The back target is started before finishing, and if no screen takes it this screen still
        // closes.
        final Intent backIntent = getIntent().getParcelableExtra(getString(R.string.BACK_TARGET_INTENT));
        if (backIntent != null) {
            try {
                startActivity(backIntent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No screen for " + backIntent, e);
            }
        }
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // The WebView follows the activity's resume and pause.
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        closeLoading();
        if (webView != null) {
            webView.stopLoading();
            // A plain client and no chrome client keep late callbacks away from this screen's
            // views; the view is then removed from its parent before it is destroyed.
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(null);
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** The bridge to the page; it takes events once the page is ready. */
    protected static class JsHandler extends JsBridge {
        JsHandler(WebView webView) {
            super(webView);
        }

        /** The page is ready for events. */
        public void onReady() {
            // Called from onPageFinished for pages that are not hybrid; hybrid pages signal
            // readiness themselves.
            notifyReady();
        }
    }
}
