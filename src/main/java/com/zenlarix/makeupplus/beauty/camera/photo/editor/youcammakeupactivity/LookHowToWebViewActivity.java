/*
 * Web viewer whose openUrl adds http to schemeless URLs, loads them through the web view's message
 * queue and reports the opened URL.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;

public class LookHowToWebViewActivity extends WebViewerExActivity {
    @Override
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (Uri.parse(url).getScheme() == null) {
                url = "http://" + url;
            }
            if (this.webView != null) {
                final String finalHref = url;
                this.webView.post(new Runnable() {
                    public void run() {
                        // Rechecked because the view may be gone when the runnable runs; the open
                        // is reported either way.
                        if (LookHowToWebViewActivity.this.webView != null) {
                            LookHowToWebViewActivity.this.webView.loadUrl(finalHref);
                        }
                        DeepLinkActivity.onUrlOpened(finalHref);
                    }
                });
            }
        }
    }
}
