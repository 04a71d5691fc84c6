/*
 * Drives three entry points of the app under Robolectric: a deep link that forwards to the in-app
 * store web page, the launcher's app-indexing log entry and the link built from it, and the WeChat
 * callback screen. Each test builds an activity with Robolectric.buildActivity and reads the
 * intent it tried to start from its shadow. Nothing is launched on its own, so a test that follows
 * a route builds the target screen itself from that intent. The main looper is idled after each
 * step that posts work, so receivers and dialogs have run before the assertions.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HostEntryJobsTest {

    /** The store page's connectivity receiver: losing the network switches the page to its cache and says so. */
    @Test
    public void storePageGoingOfflineLoadsFromCacheAndShowsTheNetworkError() throws Exception {
        // The redirect target is percent-encoded so that it stays a single RedirectUrl query
        // parameter of the ymk link.
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class,
                AppHost.intentFor("ymk://iap_page?RedirectUrl=https%3A%2F%2Fstore.example%2Fiap", "")).setup().get();
        // The store screen is built from the intent DeepLinkActivity asked to start, so it goes
        // through the same routing a real link would.
        IAPWebViewActivity store = Robolectric.buildActivity(IAPWebViewActivity.class, shadowOf(deepLink).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ConnectivityManager cm = (ConnectivityManager) store.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow connectivity service reports no connection; the
        // page's receiver only reacts once the broadcast below is sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        store.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, store.webView.getSettings().getCacheMode());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The launcher exposes its page to app indexing; the indexed link opens the launcher again. */
    @Test
    public void launcherIndexesItsPageAndTheIndexedLinkOpensTheLauncher() throws Exception {
        ShadowLog.clear();
        assertEquals(LauncherActivity.class, AppHost.start(AppHost.intentFor("", "")).getClass());
        // The indexed URL is taken from the first AppIndexClient log line; clearing the log above
        // keeps that first line to this start's entries.
        String indexed = ShadowLog.getLogsForTag("AppIndexClient").get(0).msg;
        String prefix = "android-app://" + org.robolectric.RuntimeEnvironment.getApplication().getPackageName() + "/ymk/";
        assertTrue(indexed, indexed.contains(prefix + "launcher/?Type=&SourceType=appindexing&SourceId=launcher"));

        // Search opens android-app://<package>/<scheme>/<host>/... as a VIEW of <scheme>://<host>/...
        String link = "ymk://" + indexed.substring(indexed.indexOf(prefix) + prefix.length());
        Activity entry = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
    }

    /** WeChat returns to the declared entry screen; with no WeChat service here it closes at once. */
    @Test
    public void weChatEntryClosesWhenNoWeChatServiceAnswers() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get().isFinishing());
    }
}
