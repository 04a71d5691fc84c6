/*
 * Drives the brand (consultation) flows end to end under Robolectric: deep links and extras
 * started through AppHost, dialogs raised once background requests answer, the secret and settings
 * pages, and an activated brand's camera. Brand state is kept in process-wide stores, so each test
 * first clears QuickLaunchPreferenceHelper, and activatedBrand builds an activated brand step by
 * step before the camera tests run. Dialogs are awaited by polling in shownDialog, which sleeps
 * the test thread and then runs the main looper, because the answers come from another thread.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ConsultationModeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.ConsultationLooksPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.FoundationMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.SkinTonerConsultationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The in-store brand (consultation) jobs, with the brand server refusing as a stand-in does. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationJobsTest {

    @Before
    public void leaveBrandMode() {
        // The brand store lives as long as the process; each job starts outside brand mode.
        QuickLaunchPreferenceHelper.clear();
    }

    /**
     * Reads the text from the Robolectric application's resources, so assertions compare against
     * the same string the app shows.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The dialog on screen, once the (failing) request on the io thread has answered. */
    private static AlertDialog shownDialog() throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds: each sleep gives the other thread time
        // to answer, and each idle runs whatever it posted to the main thread, which is where the
        // dialog is shown.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that never appeared fails here rather than as a NullPointerException in the
        // caller.
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void brandLinkNeedingNewerAppOnlyAsksToUpdate() throws Exception {
        // AppHost.intentFor takes the target, here a link, and extras as key=value text; this link
        // demands app version 999.0.0.
        Activity activity = AppHost.start(AppHost.intentFor("ymk://consultation?BrandId=BRAND7&requiredAppVer=999.0.0", ""));

        assertEquals(LauncherActivity.class, activity.getClass());
        assertEquals(str(R.string.Message_Dialog_required_app_ver), shadowOf(shownDialog()).getMessage().toString());
        // No activation was asked for: the brand extras wait for a later resume.
        assertTrue(activity.getIntent().hasExtra("BrandId"));
    }

    @Test
    public void exclusiveModeIdShowsTheFailureAndOkGoesHome() throws Exception {
        Activity activity = AppHost.start(AppHost.intentFor("DataProcessingActivity", "EXCLUSIVE_MODE_ID=EX42"));

        AlertDialog dialog = shownDialog();
        assertEquals(str(R.string.Message_Dialog_unsupported_deeplink), shadowOf(dialog).getMessage().toString());
        // The positive button leads home: the launcher is the next started activity and this
        // activity finishes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Each exclusive id of the catalogue brings its own SKUs in and opens its own link: the camera on its SKU. */
    @Test
    public void eachExclusiveIdOpensTheCameraOnItsOwnSkus() throws Exception {
        // Each row holds the exclusive id, the expected SkuType and SkuGuid extras, and the sorted
        // exclusive SKU set as TreeSet prints it.
        String[][] ids = {{"EX_SPRING", "lipstick", "sku_lipstick_rose", "[sku_blush_peach, sku_lipstick_rose]"},
                {"EX_NIGHT", "eye_shadow", "sku_eyeshadow_dusk", "[sku_eyeliner_ink, sku_eyeshadow_dusk]"}};
        for (String[] id : ids) {
            Activity processing = AppHost.start(AppHost.intentFor("DataProcessingActivity", "EXCLUSIVE_MODE_ID=" + id[0]));
            Intent camera = null;
            // Polls for up to 200 rounds of 50 ms, about ten seconds; getNextStartedActivity
            // removes the intent it returns, so the loop stops on the first started activity, and
            // if none comes camera stays null and the next line throws.
            for (int i = 0; i < 200 && camera == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                camera = shadowOf(processing).getNextStartedActivity();
            }
            assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
            assertEquals(id[1], camera.getStringExtra("SkuType"));
            assertEquals(id[2], camera.getStringExtra("SkuGuid"));
            // Copying into a TreeSet sorts the ids, so the order getExclusiveSkuIds returns them
            // in does not matter.
            assertEquals(id[3], new java.util.TreeSet<>(ExclusiveModeUnit.getExclusiveSkuIds()).toString());
            assertTrue(processing.isFinishing());
            // Leaving the camera returns the app to its normal mode.
            ExclusiveModeUnit.reset();
        }
    }

    @Test
    public void secretPageShowsTheBrandRowsAndChangeBrandAsksForAnId() throws Exception {
        // A FragmentActivity is needed for the fragment manager checked below.
        FragmentActivity activity = (FragmentActivity) AppHost.start(AppHost.intentFor("ConsultationSecretPageActivity", ""));

        View changeBrand = activity.findViewById(R.id.changeBrandIdButton);
        // Both rows reuse the id bc_goto_left_text for their label, so each label is found through
        // its own row.
        assertEquals(str(R.string.consultation_change_id), ((TextView) changeBrand.findViewById(R.id.bc_goto_left_text)).getText().toString());
        assertEquals(str(R.string.consultation_change_store), ((TextView) activity.findViewById(R.id.changeStoreButton).findViewById(R.id.bc_goto_left_text)).getText().toString());
        changeBrand.performClick();
        ShadowLooper.idleMainLooper();
        // Change brand opens a dialog fragment tagged HintInputTextDialog, found once the main
        // looper has run the commit.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("HintInputTextDialog"));
    }

    @Test
    public void consultationSettingsCountryRowOpensTheBrandCountryPicker() throws Exception {
        Activity activity = AppHost.start(AppHost.intentFor("ConsultationSettingActivity", ""));

        activity.findViewById(R.id.btn_change_country).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsultationCountryActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is also opened, to check it builds a ConsultationCountryActivity.
        assertEquals(ConsultationCountryActivity.class, AppHost.start(next).getClass());
    }

    @Test(expected = RuntimeException.class)
    public void trialDialogIsRefusedOutsideATrialPackage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity from Robolectric with a null second argument; the test passes only if
        // the call throws a RuntimeException.
        ConsultationModeUnit.showTrialDialog(activity, null);
    }

    @Test
    public void brandPromotionPageOpensWithoutTopBar() throws Exception {
        Activity activity = AppHost.start(AppHost.intentFor("PromotionWebViewerActivity", "RedirectUrl=https://brand.example/promo"));

        // The fields webView and headerView are read directly; any other activity class fails this
        // cast.
        WebViewerExActivity viewer = (WebViewerExActivity) activity;
        // The shadow of the WebView records the last URL loaded, which must be the RedirectUrl
        // extra unchanged.
        assertEquals("https://brand.example/promo", shadowOf(viewer.webView).getLastLoadedUrl());
        assertEquals(View.GONE, viewer.headerView.getVisibility());
    }

    @Test
    public void consultantQrPageWithoutAPageShowsErrorAndOkCloses() throws Exception {
        Activity activity = AppHost.start(AppHost.intentFor("QRCodeWebViewActivity", "QR_CODE_URL=https://brand.example/qr"));

        AlertDialog dialog = shownDialog();
        assertEquals(str(R.string.bc_dialog_title_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /** The state a granted activation of the brand leaves (its server refuses here): its settings, the OK status's flags, then the app's own activation step and its close-app dialog. */
    private static void activatedBrand(String brandId) throws Exception {
        // The camera device is set up before the launcher starts.
        CameraJobsTest.cameraDevice();
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        // The response is JSON built by concatenation, holding an OK status and one brandList
        // entry; a brandId with a quote in it would break the text.
        ConsultationModeUnit.applyBrandSettings(new ConsultationModeResponse("{\"status\":\"OK\",\"brandList\":[{\"brandId\":\"" + brandId + "\"}]}"));
        // Thirty days ahead of now, 30 × 86,400,000 = 2,592,000,000 ms; the same expiry goes to
        // the settings and to activateBrandWithDelay below.
        long expiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30);
        QuickLaunchSettings.setExpiredDate(expiry);
        QuickLaunchSettings.setBlockingActivation(false);
        QuickLaunchSettings.setActivated(true);
        // The expiry, blocking flag and activated flag are all set before onActivationSucceeded
        // runs.
        QuickLaunchSettings.onActivationSucceeded();
        ConsultationModeUnit.activateBrandWithDelay(launcher, null, brandId, expiry);
        // The app's activation step ends in its close-app dialog; waiting for it also means the
        // step has finished.
        assertEquals(str(R.string.brand_id_close_app), shadowOf(shownDialog()).getMessage().toString());
    }

    /** A finger's tap on the view, dispatched to its window at the view's centre. */
    private static void fingerTap(View view) {
        // Idling afterwards runs whatever the tap's handler posted to the main thread.
        AppHost.tap(view);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Brand-mode starts when the server's dates call for no move to the new app: the first shows the move's one-time
     * notice, which "Next time" closes, and the next start shows no migration prompt.
     */
    @Test
    public void brandModeStartsShowNoMigrationPromptWhenTheServerDatesCallForNone() throws Exception {
        activatedBrand("BRAND7");
        // Waits up to about five seconds for the server unlock time to become non-zero; if it
        // never does, the loop ends and the test carries on without failing here.
        for (int i = 0; i < 100 && QuickLaunchPreferenceHelper.getServerUnlockTime() == 0; i++) {
            Thread.sleep(50);
        }
        // Clears the close-app dialog left by activatedBrand, so shownDialog waits for a dialog
        // from this start.
        ShadowAlertDialog.reset();
        AppHost.start(AppHost.intentFor("", ""));
        AlertDialog notice = shownDialog();
        assertEquals(str(R.string.migration_dialog_message_during), shadowOf(notice).getMessage().toString());
        // The negative button is the notice's "Next time"; tapping it must close the dialog.
        fingerTap(notice.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(notice.isShowing());

        ShadowAlertDialog.reset();
        // No polling here: the second start must have raised no dialog by the time start returns.
        AppHost.start(AppHost.intentFor("", ""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void activatedBrandsCameraOpensItsConsultationPanelsAndTheBrandIdReadsBack() throws Exception {
        activatedBrand("BRAND7");
        assertEquals("BRAND7", ConsultationModeUnit.getBrandId());

        FragmentActivity camera = CameraJobsTest.openCamera().get();
        // The brand's strip holds its live categories and opens on its looks.
        assertTrue(CameraJobsTest.panel(camera) instanceof ConsultationLooksPanel);
        RecyclerView strip = camera.findViewById(R.id.categoryRecyclerView);
        // Each position is scrolled into view and idled first, since
        // findViewHolderForAdapterPosition gives null for a position with no bound row.
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            strip.scrollToPosition(i);
            CameraJobsTest.idle();
            // contentEquals takes the CharSequence from getText; the match is exact and
            // case-sensitive. If no row reads SKIN TONE, no tab is tapped and the looks panel
            // stays, failing the check below.
            if ("SKIN TONE".contentEquals(((TextView) strip.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.category)).getText())) {
                CameraJobsTest.tapTab(camera, i);
                break;
            }
        }
        // Its skin-tone panel lists the brand's shades once its SKUs are downloaded, the plain foundation panel before.
        Fragment panel = CameraJobsTest.panel(camera);
        // The message prints the panel, so a failure shows which fragment opened instead.
        assertTrue(String.valueOf(panel), panel instanceof SkinTonerConsultationPanel || panel instanceof FoundationMakeupPanel);
    }

    @Test
    public void eachBrandCategoryOpensItsConsultationPanel() throws Exception {
        activatedBrand("BRAND7");
        FragmentActivity camera = CameraJobsTest.openCamera().get();
        RecyclerView strip = camera.findViewById(R.id.categoryRecyclerView);
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            // The panel before the tap is kept so the check can require a new fragment for each
            // category.
            Fragment before = CameraJobsTest.panel(camera);
            CameraJobsTest.tapTab(camera, i);
            // Eyelashes, mascara, eye shadow, eyeliner, lipstick, blush, eye colour threw as their panels opened;
            // in brand (quick launch) mode the camera hid the container that holds them.
            Fragment panel = CameraJobsTest.panel(camera);
            // Each tab must yield a different fragment that is resumed and whose view is shown;
            // the message gives the index and the panel.
            assertTrue(i + " " + panel, panel != before && panel.isResumed() && panel.getView().isShown());
        }
    }
}
