/*
 * Starts the brand web pages that wrap a result through AppHost, each with the intent extras its
 * opener passes, and checks what the user and the page's script see. The consultant QR page hands
 * the consult URL back to the script, and the photo QR page shows the photo, then its error
 * layout. The share page closes on the script's back request, and the expired screen ignores back
 * only on the configured page. Pages are empty local files made by pageFile, script calls reach
 * the "control" bridge by reflection in pageAsks, and waitFor pumps the main looper while later
 * work finishes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/** Brand pages around a result: consultant QR page, photo QR code, share page, expired page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrandPagesJobsTest {

    /**
     * Clears the quick-launch preferences before every test, so the expired page path stored by
     * one test does not reach the next.
     */
    @Before
    public void leaveBrandMode() {
        QuickLaunchPreferenceHelper.clear();
    }

    /** A page file as the brand download leaves it in the app's storage. */
    private static File pageFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Opening and closing the stream creates the file empty, or truncates one an earlier test
        // left under the same name.
        new FileOutputStream(file).close();
        return file;
    }

    /** What the page's "control" bridge receives, called as the page's script does. */
    private static void pageAsks(WebViewerExActivity page, String command, String params) throws Exception {
        // Fetches the object the activity registered with addJavascriptInterface under "control";
        // if none was registered this is null and the next line fails the test.
        Object bridge = shadowOf(page.webView).getJavascriptInterface("control");
        Method action = bridge.getClass().getMethod("action", String.class, String.class);
        // Needed when the bridge's class is not public: reflection refuses to call even a public
        // method through a non-public class without it.
        action.setAccessible(true);
        action.invoke(bridge, command, params);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds, and returns quietly on timeout;
        // the caller's assertion then reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs tasks posted to the main thread, so results that background work posts back are
            // delivered between polls.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void consultantPageAnswersTheQrCodeRequestWithTheConsultUrl() throws Exception {
        // As ConsultationSkuActionHandler opens it for a product when the brand has a consultation url.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeWebViewActivity.class)
                .putExtra("HideTopBar", true)
                .putExtra("QR_CODE_URL", "https://brand.example/consult?BrandId=B7&skuGUID=S1")
                .putExtra("CONSULTANT_NAME", "TW")
                .putExtra("RedirectUrl", "file://" + pageFile("qr.html"));
        QRCodeWebViewActivity page = (QRCodeWebViewActivity) AppHost.start(intent);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().endsWith("qr.html"));
        // With "HideTopBar" set, the native header view must be gone.
        assertEquals(View.GONE, page.headerView.getVisibility());

        // The page asks for a QR code for its element "qr1"; the answer comes back as JavaScript
        // evaluated in the same web view.
        pageAsks(page, "showQRCode", "{\"targetid\":\"qr1\"}");
        ShadowWebView web = shadowOf(page.webView);
        // The answer may arrive later, so the test waits until some script has been evaluated
        // before reading it.
        waitFor(() -> web.getLastEvaluatedJavascript() != null);
        String script = web.getLastEvaluatedJavascript();
        // The script is the assertion message, so a failure prints what was actually evaluated.
        assertTrue(script, script.contains("showQRCode") && script.contains("https://brand.example/consult?BrandId=B7&skuGUID=S1"));
    }

    @Test
    public void photoQrCodeShowsThePhotoAndAnErrorWhenTheUploadFails() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "look.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40x40 JPEG is written so that the activity can decode it and set a drawable
            // on the photo image.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // As the save-my-look dialog opens it for a saved photo.
        Activity activity = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PhotoQRCodeActivity.class)
                .putExtra("KEY_IMAGE_URI", Uri.fromFile(photo)));

        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.photoQRCodeImage)).getDrawable());
        View error = activity.findViewById(R.id.photoQRCodeErrorLayout);
        // The error layout only appears once the failed upload is reported back, so the test waits
        // for it before asserting.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.photoQRCodeContentLayout).getVisibility());
        // After the failure the content layout stays gone and its QR image holds no drawable.
        assertNull(((android.widget.ImageView) activity.findViewById(R.id.photoQRCodeContentImage)).getDrawable());
    }

    @Test
    public void brandSharePageCloseFromThePageEndsTheShareAndCloses() throws Exception {
        // A one-element array lets the lambda record the call, since captured locals must be
        // effectively final.
        boolean[] dismissed = {false};
        // The listener is set through the class, not an instance, so it is in place before the
        // activity is started.
        SharePageWebViewActivity.setDismissListener(d -> dismissed[0] = true);
        // As CameraRedirectPageUnit opens the brand's share page after a capture.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharePageWebViewActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.BACK_TARGET_FINISH), true)
                .putExtra("HideTopBar", true)
                .putExtra("RedirectUrl", "file://" + pageFile("share.html") + "?locale=en_US&android=1")
                .putExtra("EVENT_PREFIX", "cosmetic");
        SharePageWebViewActivity page = (SharePageWebViewActivity) AppHost.start(intent);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().contains("share.html"));

        // The script's back request, with an empty parameter object.
        pageAsks(page, "backToPreviousPage", "{}");
        // Runs anything the bridge posted to the main thread before the listener flag and
        // finishing state are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(dismissed[0]);
        assertTrue(page.isFinishing());
    }

    @Test
    public void brandExpiredPageCannotBeLeftWithBack() throws Exception {
        QuickLaunchSettings.setExpiredBrandPageVersion(pageFile("expired.html").getAbsolutePath());
        // Only the redirect differs from the next test: here it is the configured expired brand
        // page URL, and back must leave the activity running.
        Activity page = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ExpiredWebViewActivity.class)
                .putExtra("RedirectUrl", ConsultationConfig.getExpiredBrandPageUrl()));

        page.onBackPressed();
        assertFalse(page.isFinishing());
    }

    @Test
    public void anotherPageInTheExpiredScreenClosesWithBack() throws Exception {
        // Same stored page, but the screen shows another URL, and back then finishes it.
        QuickLaunchSettings.setExpiredBrandPageVersion(pageFile("expired.html").getAbsolutePath());
        Activity page = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ExpiredWebViewActivity.class)
                .putExtra("RedirectUrl", "https://brand.example/contact"));

        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aiRecommendCameraOpensWithTheShotButtonAndAsksForTheCamera() throws Exception {
        AppHost.start(AppHost.intentFor("", ""));
        // Built directly with Robolectric, which runs create, start and resume, after the launcher
        // has been started above.
        Activity camera = org.robolectric.Robolectric.buildActivity(AiRecommendCameraActivity.class).setup().get();

        assertEquals(View.VISIBLE, camera.findViewById(R.id.aiRecommendShotButton).getVisibility());
        // Robolectric records Activity.requestPermissions as a started activity with the
        // platform's permission-request action, carrying the requested names as a string array
        // extra.
        Intent ask = shadowOf(camera).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertTrue(java.util.Arrays.asList(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .contains(android.Manifest.permission.CAMERA));
    }
}
