/*
 * Reaches the test settings screen through the launcher, settings and about pages, switches on the
 * skin-score input option by finding the label with its text and climbing to the nearest parent
 * holding a toggle, then applies and polls the test config until the option reads on. A second
 * test opens the score dialog directly with an empty report and checks that saving with an empty
 * spot field sets an error on that field instead of throwing.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.pf.makeupcam.camera.SkinCare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The skin-score input dialog opens after a skin-care capture when its test setting is on. A capture
 * needs a complete live skin report, which the engine stand-in never gives, so this checks the switch
 * the capture reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinScoreInputJobsTest {

    private static Activity openTestSettings() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherSettingButton).performClick();
        Activity settings = AppHost.start(shadowOf(launcher).getNextStartedActivity());
        settings.findViewById(R.id.btn_about).performClick();
        Activity about = AppHost.start(shadowOf(settings).getNextStartedActivity());
        View trigger = about.findViewById(R.id.launcherTestSettingBtn);
        // Five down events, each stamped with the current uptime and with no matching up, are sent
        // before the about page's next started activity is read as the test settings.
        for (int i = 0; i < 5; i++) {
            long now = SystemClock.uptimeMillis();
            trigger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        return AppHost.start(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void scoreInputSwitchAppliedInTestSettingsTurnsOnTheCaptureScoreDialog() throws Exception {
        Activity testSettings = openTestSettings();
        // Checked off first, so the later pass shows the apply button changed it.
        assertFalse(TestConfigHelper.getInstance().isSkinScoreInputEnabled());

        ArrayList<View> found = new ArrayList<>();
        testSettings.getWindow().getDecorView().findViewsWithText(found,
                testSettings.getString(R.string.test_setting_enable_skin_care_score_input_dialog), View.FIND_VIEWS_WITH_TEXT);
        // The first view showing the label; a toggle must exist above it, since past the decor
        // view the parent is not a View and the cast throws.
        View row = found.get(0);
        while (AppHost.find(row, CompoundButton.class) == null) {
            row = (View) row.getParent();
        }
        AppHost.find(row, CompoundButton.class).setChecked(true);
        testSettings.findViewById(R.id.testSettingApplyBtn).performClick();
        // The flag is polled for up to 100 rounds of 50 ms sleep and a looper idle, so an apply
        // that completes later is still seen.
        for (int i = 0; i < 100 && !TestConfigHelper.getInstance().isSkinScoreInputEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(TestConfigHelper.getInstance().isSkinScoreInputEnabled());
    }

    @Test
    public void emptyScoreGetsAFieldErrorInsteadOfACrash() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        SkinScoreInputDialog dialog = new SkinScoreInputDialog(launcher, new SkinCare.SkinAnalysisReport());
        dialog.show();
        EditText spot = (EditText) dialog.findViewById(R.id.skinSpotEditText);
        // An empty string is the case that must end in a field error rather than a crash.
        spot.setText("");
        dialog.findViewById(R.id.saveButton).performClick();
        assertNotNull(spot.getError());
    }
}
