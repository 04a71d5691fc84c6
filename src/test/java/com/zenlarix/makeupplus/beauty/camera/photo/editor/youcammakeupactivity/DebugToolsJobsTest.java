/*
 * Reaches the hidden test-settings page the way a user does, launcher to settings to About and
 * then five touches on a hidden trigger, and checks what its rows open and that its fixed buttons
 * stay put while the lists scroll. Each step takes the intent the previous activity started from
 * its shadow and starts it through AppHost, so every hop also proves the intent resolves to a
 * working activity.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuTestTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DebugToolsJobsTest {

    /** Launcher -> settings -> About, then five quick taps on the hidden test-setting trigger. */
    private static Activity openTestSettings() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherSettingButton).performClick();
        Activity settings = AppHost.start(shadowOf(launcher).getNextStartedActivity());
        settings.findViewById(R.id.btn_about).performClick();
        Activity about = AppHost.start(shadowOf(settings).getNextStartedActivity());
        View trigger = about.findViewById(R.id.launcherTestSettingBtn);
        for (int i = 0; i < 5; i++) {
            long now = SystemClock.uptimeMillis();
            // Only ACTION_DOWN events are sent, five in a row at (1, 1) with the current uptime;
            // after the loop the About page must have started TestSettingActivity.
            trigger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(TestSettingActivity.class.getName(), next.getComponent().getClassName());
        return AppHost.start(next);
    }

    /** Clicks the test-setting row that carries this title. */
    private static void clickRow(Activity page, int titleRes) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the title, ignoring case, and the
        // first match found is used; no match throws from get(0).
        page.getWindow().getDecorView().findViewsWithText(found, page.getString(titleRes), View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        // Climbs from the matched text to the nearest ancestor with a click listener; at the top
        // of the hierarchy it stops and clicks the last view reached.
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Runs the main looper so work posted by the click, such as a started activity or a shown
        // dialog, has happened before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutTapsOpenTestSettingsWhoseInfoRowsOpenTheDebugScreens() throws Exception {
        Activity testSettings = openTestSettings();

        clickRow(testSettings, R.string.test_setting_advertisement_info);
        Activity ads = AppHost.start(shadowOf(testSettings).getNextStartedActivity());
        assertEquals(AdvertisementActivity.class, ads.getClass());
        // The advertisement page's list must hold exactly six children.
        assertEquals(6, ((ViewGroup) ads.findViewById(R.id.list_ad_info)).getChildCount());

        clickRow(testSettings, R.string.test_setting_content_version_info);
        assertEquals(ContentVersionInfoActivity.class.getName(),
                shadowOf(testSettings).getNextStartedActivity().getComponent().getClassName());
        clickRow(testSettings, R.string.test_setting_title_photo_output_size);
        assertEquals(PhotoOutputSizeInfoActivity.class.getName(),
                shadowOf(testSettings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testSettingsButtonsStayInViewWhileTheListsScroll() throws Exception {
        Activity testSettings = openTestSettings();
        int[] ids = {R.id.clearDataBtn, R.id.deviceInfoBtn, R.id.exportDatabaseBtn, R.id.closeTestSettingBtn, R.id.deleteFileBtn};
        // One x,y pair per button, filled by getLocationInWindow before the scroll.
        int[][] before = new int[ids.length][2];
        for (int i = 0; i < ids.length; i++) {
            testSettings.findViewById(ids[i]).getLocationInWindow(before[i]);
        }
        ScrollView lists = AppHost.find(testSettings.getWindow().getDecorView(), ScrollView.class);
        // Scrolling by the content's full height takes the list to its end, as ScrollView clamps
        // the offset to its range.
        lists.scrollTo(0, lists.getChildAt(0).getHeight());

        int height = testSettings.getWindow().getDecorView().getHeight();
        for (int i = 0; i < ids.length; i++) {
            View button = testSettings.findViewById(ids[i]);
            int[] after = new int[2];
            button.getLocationInWindow(after);
            // Only the vertical position is compared: it must not change with the scroll, and the
            // button's bottom must stay within the window's height.
            assertEquals(before[i][1], after[1]);
            assertTrue(button.isShown() && after[1] + button.getHeight() <= height);
        }
    }

    @Test
    public void skuTestingRowShowsTheBackupDialogAndWorkRowShowsWorkStatus() throws Exception {
        Activity testSettings = openTestSettings();

        clickRow(testSettings, R.string.test_setting_sku_testing);
        Dialog sku = ShadowDialog.getLatestDialog();
        assertTrue(sku instanceof SkuTestTools.SkuTestDialog && sku.isShowing());
        View backup = sku.findViewById(R.id.backup_data_to_sd);
        // The backup row's label is compared with a fixed English text, not a resource.
        assertEquals("Backup Sku Data To SD card", ((TextView) backup.findViewById(R.id.bc_goto_left_text)).getText().toString());
        sku.findViewById(R.id.close_sku_testing).performClick();
        assertTrue(!sku.isShowing());

        clickRow(testSettings, R.string.test_setting_pfworkmanager_test);
        Dialog work = ShadowDialog.getLatestDialog();
        // The work row must show a second, different dialog, which is now the latest one.
        assertTrue(work != sku && work.isShowing());
    }
}
