package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The in-store brand (consultation) jobs, with the brand server refusing as a stand-in does. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationJobsTest {

    @Before
    public void leaveBrandMode() {
        // The brand store lives as long as the process; each job starts outside brand mode.
        QuickLaunchPreferenceHelper.clear();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The dialog on screen, once the (failing) request on the io thread has answered. */
    private static AlertDialog shownDialog() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void brandLinkAsksForActivationAndAppliesNoBrandWhenRefused() throws Exception {
        Activity activity = AppHost.start(AppHost.intentFor("ymk://consultation?BrandId=BRAND7&Server=production&Activate=true", ""));

        assertEquals(LauncherActivity.class, activity.getClass());
        // The extras are taken off the intent, so the next resume does not ask again.
        assertFalse(activity.getIntent().hasExtra("BrandId"));
        assertEquals(ConsultationModeUnit.getNetworkErrorMessage(), shadowOf(shownDialog()).getMessage().toString());
        assertFalse(QuickLaunchSettings.isConsultationModeEnabled());
        assertTrue(TextUtils.isEmpty(ConsultationModeUnit.getBrandId()));
    }

    @Test
    public void brandLinkNeedingNewerAppOnlyAsksToUpdate() throws Exception {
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
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secretPageShowsTheBrandRowsAndChangeBrandAsksForAnId() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppHost.start(AppHost.intentFor("ConsultationSecretPageActivity", ""));

        View changeBrand = activity.findViewById(R.id.changeBrandIdButton);
        assertEquals(str(R.string.consultation_change_id), ((TextView) changeBrand.findViewById(R.id.bc_goto_left_text)).getText().toString());
        assertEquals(str(R.string.consultation_change_store), ((TextView) activity.findViewById(R.id.changeStoreButton).findViewById(R.id.bc_goto_left_text)).getText().toString());
        changeBrand.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("HintInputTextDialog"));
    }

    @Test
    public void consultationSettingsCountryRowOpensTheBrandCountryPicker() throws Exception {
        Activity activity = AppHost.start(AppHost.intentFor("ConsultationSettingActivity", ""));

        activity.findViewById(R.id.btn_change_country).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsultationCountryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ConsultationCountryActivity.class, AppHost.start(next).getClass());
    }

    @Test(expected = RuntimeException.class)
    public void trialDialogIsRefusedOutsideATrialPackage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConsultationModeUnit.showTrialDialog(activity, null);
    }

    @Test
    public void brandPromotionPageOpensWithoutTopBar() throws Exception {
        Activity activity = AppHost.start(AppHost.intentFor("PromotionWebViewerActivity", "RedirectUrl=https://brand.example/promo"));

        WebViewerExActivity viewer = (WebViewerExActivity) activity;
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
}
