package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.DeepLinkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.IAPWebViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LivePreviewActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreRestoreJobsTest {

    /** Each opening is a new visit (the same link twice within half a second is taken once). */
    private static int visits;

    /** The store page opened by its link, ready for the page's requests. */
    private static WebView openStore() throws Exception {
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class,
                AppHost.intentFor("ymk://iap_page?RedirectUrl=https%3A%2F%2Fstore.example%2Fiap%3Fvisit%3D" + (++visits), "")).setup().get();
        // The deep link screen only starts the store screen; the test builds that screen itself
        // from the started intent.
        Intent next = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(IAPWebViewActivity.class.getName(), next.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(IAPWebViewActivity.class, next).setup().get();
        WebView webView = AppHost.find(store.getWindow().getDecorView(), WebView.class);
        // web_ready goes through the same URL hook as the page's requests, before any of them is
        // asked.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ymk://web_ready");
        return webView;
    }

    private static String ask(WebView webView, String url) throws InterruptedException {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Gives the answer about one second, twenty rounds of 50 ms, idling the main looper so
        // that results posted to the main thread reach the web view.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the last script evaluated is returned, so each ask sees the answer to its own
        // request.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void restoreWithUnpaidBillingFindsNothingAndPremiumStaysOff() throws Exception {
        String toPage = ask(openStore(), "ymk://iap_restore?eid=r1");
        // The request's eid is echoed back, and no product ids are restored.
        assertTrue(toPage, toPage.contains("\"eid\":\"r1\"") && toPage.contains("\"pids\":[]"));
        assertTrue(toPage, toPage.contains("\"subscribed\":false") && toPage.contains("\"pro\":false"));
        assertFalse(IAPInfo.getInstance().hasPremiumAccess());
    }

    @Test
    public void restoreRequestedThroughPurchaseAnswersWithoutAPurchase() throws Exception {
        // restore=true turns the purchase request into a restore, so the answer carries no
        // purchase field.
        String toPage = ask(openStore(), "ymk://iap_purchase?eid=r2&restore=true");
        assertTrue(toPage, toPage.contains("\"eid\":\"r2\"") && !toPage.contains("\"purchase\""));
        assertTrue(toPage, toPage.contains("\"subscribed\":false"));
        assertFalse(IAPInfo.getInstance().hasPremiumAccess());
    }

    @Test
    public void storePageAsksPricesAndOwnershipAndHearsNotPurchased() throws Exception {
        WebView store = openStore();
        // ids is a JSON list of guid and product id pairs, encoded to fit in the query.
        String iapInfo = ask(store, "ymk://iap_info?eid=p1&ids=" + Uri.encode("[{\"guid\":\"c1\",\"pid\":\"ymk_pro_version\"}]"));
        assertTrue(iapInfo, iapInfo.contains("\"eid\":\"p1\"") && iapInfo.contains("\"pid\":\"ymk_pro_version\"")
                && iapInfo.contains("\"purchase\":false"));

        String itemInfo = ask(store, "ymk://item_info?eid=p2&type=Look&ids=" + Uri.encode("[{\"guid\":\"c1\",\"pid\":\"ymk_pro_version\"}]"));
        assertTrue(itemInfo, itemInfo.contains("\"eid\":\"p2\"") && itemInfo.contains("\"guid\":\"c1\"")
                && itemInfo.contains("\"purchase\":false"));
        assertFalse(IAPInfo.getInstance().hasPremiumAccess());
    }

    @Test
    public void freeTryFromTheStoreOpensTheLivePreview() throws Exception {
        WebView store = openStore();
        // The page's JavaScript bridge is registered as ymk; freeTry is reached through
        // reflection, with the JSON text the page would send.
        Object bridge = shadowOf(store).getJavascriptInterface("ymk");
        bridge.getClass().getMethod("freeTry", String.class).invoke(bridge,
                "{\"eid\":\"f1\",\"itemGUID\":\"l1\",\"item\":{\"guid\":\"c1\",\"type\":\"MakeupCollection\"}}");
        Activity storeScreen = (Activity) store.getContext();
        Intent preview = shadowOf(storeScreen).getNextStartedActivity();
        assertEquals(LivePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The collection guid comes from item.guid, not from itemGUID.
        assertEquals("c1", preview.getStringExtra("LIVE_PREVIEW_COLLECTION_GUID"));
        assertFalse(IAPInfo.getInstance().hasPremiumAccess());
    }

    @Test
    public void storeLinksWithoutAPageOpenTheStorePagesTheAppBuilds() throws Exception {
        AppHost.start(AppHost.intentFor("", ""));
        // Waits up to 30 seconds for the domain update, so that the init answer read below is
        // present.
        YMKNetworkAPI.getUpdateDomainFuture().get(30, TimeUnit.SECONDS);
        // The store's addresses come from the backend's init answer.
        InitResponse.Info info = YMKInitDomainHandler.getInitResponse().getInfo();
        String storePage = openedPage("ymk://iap_page");
        // The bare iap_page link opens the store address with a query appended after '?'.
        assertTrue(storePage, storePage.startsWith(info.storeUrl + "?"));

        String collectionPage = openedPage("ymk://action/tryMakeupCollection?guid=c7&editMode=Live");
        // A collection try link opens the deep link store address with the type and guid as path
        // segments.
        assertTrue(collectionPage, collectionPage.startsWith(info.deeplinkStoreUrl + "/MakeupCollection/c7?"));
    }

    /** The page the store screen opened by the link loads. */
    private static String openedPage(String link) throws Exception {
        // These are the same steps as openStore, but the link carries no RedirectUrl, and the
        // loaded URL is read instead of sending ready.
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, AppHost.intentFor(link, "")).setup().get();
        Intent next = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(IAPWebViewActivity.class.getName(), next.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(IAPWebViewActivity.class, next).setup().get();
        return shadowOf(AppHost.find(store.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }
}
