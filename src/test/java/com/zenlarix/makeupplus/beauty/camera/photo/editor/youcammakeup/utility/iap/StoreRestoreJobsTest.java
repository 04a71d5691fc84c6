package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.DeepLinkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.IAPWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreRestoreJobsTest {

    /** The store page opened by its link, ready for the page's requests. */
    private static WebView openStore() throws Exception {
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class,
                AppHost.intentFor("ymk://iap_page?RedirectUrl=https%3A%2F%2Fstore.example%2Fiap", "")).setup().get();
        Intent next = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(IAPWebViewActivity.class.getName(), next.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(IAPWebViewActivity.class, next).setup().get();
        WebView webView = find(store.getWindow().getDecorView());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ymk://web_ready");
        return webView;
    }

    private static String ask(WebView webView, String url) throws InterruptedException {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void restoreWithUnpaidBillingFindsNothingAndPremiumStaysOff() throws Exception {
        String toPage = ask(openStore(), "ymk://iap_restore?eid=r1");
        assertTrue(toPage, toPage.contains("\"eid\":\"r1\"") && toPage.contains("\"pids\":[]"));
        assertTrue(toPage, toPage.contains("\"subscribed\":false") && toPage.contains("\"pro\":false"));
        assertFalse(IAPInfo.getInstance().hasPremiumAccess());
    }

    @Test
    public void restoreRequestedThroughPurchaseAnswersWithoutAPurchase() throws Exception {
        String toPage = ask(openStore(), "ymk://iap_purchase?eid=r2&restore=true");
        assertTrue(toPage, toPage.contains("\"eid\":\"r2\"") && !toPage.contains("\"purchase\""));
        assertTrue(toPage, toPage.contains("\"subscribed\":false"));
        assertFalse(IAPInfo.getInstance().hasPremiumAccess());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
