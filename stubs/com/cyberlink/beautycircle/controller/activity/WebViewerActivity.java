/* Stand-in for the maker's social-network library: a page showing a web url in a WebView
 * (extras "RedirectUrl" and "Title"). */
package com.cyberlink.beautycircle.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyberlink.beautycircle.BaseActivity;

import java.io.File;

public class WebViewerActivity extends BaseActivity {

    /** Base of the objects a page exposes to JavaScript. */
    public static class JsInterface {
    }

    /** The web view's app-cache folder in the app's private storage, or null. */
    public static File a(Context context) {
        if (context == null) {
            return null;
        }
        File dir = context.getDir("webview_app_cache", Context.MODE_PRIVATE);
        return dir != null && (dir.exists() || dir.mkdirs()) ? dir : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String title = getIntent().getStringExtra("Title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        String url = getIntent().getStringExtra("RedirectUrl");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }
}
