/*
 * A web viewer that also treats a page as expired when its URL exactly matches the configured
 * expired-brand-page URL. For that page it calls setWindowMode with false on every resume. URLs
 * opened here are loaded on the web view's queue and also passed to deep-link handling.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationConfig;
import com.pf.common.utility.WindowUtils;

public class ExpiredWebViewActivity extends WebViewerExActivity {
    @Override
    protected boolean isExpiredPage() {
        return matchesExpiredUrl() || super.isExpiredPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (matchesExpiredUrl()) {
            WindowUtils.setWindowMode(this, false);
        }

    }

    @Override
    public void openUrl(String s) {
        if (!TextUtils.isEmpty(s)) {
            final String url = Uri.parse(s).getScheme() != null ? s : "http://" + s;
            if (webView != null)
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view is checked again because it may be gone by the time the posted
                        // task runs; the deep link is handled either way.
                        if (webView != null)
                            webView.loadUrl(url);
                        DeepLinkActivity.handleDeepLink(url);
                    }
                });
        }
    }

    private boolean matchesExpiredUrl() {
        String s = ConsultationConfig.getExpiredBrandPageUrl();
        // An empty config value never matches; pageUrl must be non-null here, since equals is
        // called on it.
        return !TextUtils.isEmpty(s) && pageUrl.equals(s);
    }
}
