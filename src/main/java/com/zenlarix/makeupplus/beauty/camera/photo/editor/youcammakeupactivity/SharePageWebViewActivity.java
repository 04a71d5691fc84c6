package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * The brand's share page: the user shares or mails the result through it. Extras: RedirectUrl,
 * HideTopBar, BACK_TARGET_FINISH and EVENT_PREFIX (the flow that opened it, for the logs). The
 * page may call control.action("backToPreviousPage", ...). Leaving the page fires the dismiss
 * listener set before it was started, once.
 */
public class SharePageWebViewActivity extends WebViewerExActivity {
    private static final String TAG = "SharePageWebViewActivity";
    private static DialogInterface.OnDismissListener dismissListener;

    private String eventPrefix;

    /** Set before starting the page; it cannot travel in the intent. */
    public static void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        eventPrefix = intent.getStringExtra("EVENT_PREFIX");
        setNavigationBarHidden(true);
        if (webView != null) {
            webView.getSettings().setTextZoom(100);
        }
    }

    @Override
    protected void configureWebView(WebView view) {
        super.configureWebView(view);
        view.addJavascriptInterface(new ShareJsBridge(), "control");
    }

    @Override
    protected String getPageName() {
        return eventPrefix == null ? TAG : TAG + "/" + eventPrefix;
    }

    @Override
    protected boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        final DialogInterface.OnDismissListener listener = dismissListener;
        dismissListener = null;
        if (listener != null) {
            listener.onDismiss(null);
        }
        if (getIntent().getBooleanExtra(getString(R.string.BACK_TARGET_FINISH), false)) {
            finish();
            return true;
        }
        return super.handleBackPressed();
    }

    private final class ShareJsBridge {
        @JavascriptInterface
        public void action(final String command, String paramsJson) {
            Log.d(TAG, "action " + command + " " + paramsJson);
            if ("backToPreviousPage".equalsIgnoreCase(command)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            handleBackPressed();
                        }
                    }
                });
            }
        }
    }
}
