/*
 * Robolectric tests for web screens reached through deep links. openThroughDeepLink builds
 * DeepLinkActivity on a link and asserts which screen it starts. It then builds that screen from
 * the captured intent and drains the main looper. The tests call the WebView's client directly
 * through ShadowWebView to act out navigations the page would make. settle gives asynchronous
 * billing work about a second to post its reply.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {

    /** Follows a link through DeepLinkActivity and starts the screen it opens. */
    private static <T extends Activity> T openThroughDeepLink(String url, Class<T> expected) throws Exception {
        // setup runs the full lifecycle, during which DeepLinkActivity is expected to start the
        // next screen.
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, AppHost.intentFor(url, "")).setup().get();
        Intent next = shadowOf(deepLink).getNextStartedActivity();
        // If the link routes elsewhere, the check fails here, before the wrong class is built.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The captured intent is reused, so the screen receives the link's extras.
        T screen = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * This runs 20 rounds of a 50 ms sleep plus an idle, about one second, so work finished off
     * the main thread can post its results.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void redirectLinkShowsThePageInTheAppAndAppLinksInItGoToTheDeepLinkEntry() throws Exception {
        // The RedirectUrl parameter is percent-encoded in the link. The assertion below expects
        // the decoded address to be the one loaded.
        WebViewerExActivity page = openThroughDeepLink("ymk://redirect?RedirectUrl=https%3A%2F%2Fterms.example%2Fprivacy", WebViewerExActivity.class);
        ShadowWebView web = shadowOf(page.webView);
        assertEquals("https://terms.example/privacy", web.getLastLoadedUrl());

        // true means the client takes over app-scheme links instead of letting the WebView load
        // them. The intent that follows shows it hands them to DeepLinkActivity.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page.webView, "ymk://launcher"));
        Intent link = shadowOf(page).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), link.getComponent().getClassName());
        // false means ordinary web links stay in the WebView.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(page.webView, "https://terms.example/more"));
    }

    @Test
    public void storePagePurchaseWithUnpaidBillingStaysLockedAndTellsThePage() throws Exception {
        IAPWebViewActivity store = openThroughDeepLink("ymk://iap_page?RedirectUrl=https%3A%2F%2Fstore.example%2Fiap", IAPWebViewActivity.class);
        WebView webView = store.webView;
        // The ready message is sent before the purchase request.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ymk://web_ready"));
        // target is a URI-encoded JSON object naming the product id. eid tags the request so the
        // reply to the page can be matched to it, as the check on "buy1" below shows.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "ymk://iap_purchase?eid=buy1&target=" + android.net.Uri.encode("{\"pid\":\"ymk_pro_version\"}"));
        settle();

        assertFalse(IAPInfo.getInstance().hasPremiumAccess());
        // The reply reaches the page through evaluated JavaScript. The last script must carry the
        // request's eid and a failed status.
        String toPage = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(toPage, toPage.contains("buy1") && toPage.contains("\"status\":\"fail\""));
    }
}
