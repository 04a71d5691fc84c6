package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewAnimator;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.RateUsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

    @Test
    public void looksTileOpensTheLooksPage() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherExtra).performClick();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MoreMakeupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void rateUsOfferedAfterCameraOpensTheStorePage() throws Exception {
        // The launcher intent that the camera builds when a rating is due.
        Intent intent = AppHost.intentFor("LauncherActivity", "");
        intent.putExtra("DISPLAY_RATE_US", true);
        Activity launcher = AppHost.start(intent);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateUsDialog && dialog.isShowing());
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        Button rate = (Button) content.getChildAt(1);
        assertEquals(launcher.getString(R.string.your_rating), rate.getText().toString());
        rate.performClick();

        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(launcher.getPackageName(), store.getData().getQueryParameter("id"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backWithoutALoadedLeaveAdClosesTheLauncher() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Ads never load here, so no exit ad is shown and back leaves the app.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void regularBuildShowsTheTabbedLauncherNotTheBusinessPanel() throws Exception {
        LauncherActivity launcher = (LauncherActivity) AppHost.start(AppHost.intentFor("", ""));

        // The business panel (with its hidden settings button) belongs to the business build only.
        assertEquals(View.GONE, launcher.findViewById(R.id.business_launcher).getVisibility());
        assertTrue(launcher.isLauncherFragmentShown());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.bottom_bar_tab_add).getVisibility());
    }

    @Test
    public void bottomBarSwitchesToAnotherTabAndBack() throws Exception {
        LauncherActivity launcher = (LauncherActivity) AppHost.start(AppHost.intentFor("", ""));
        ViewGroup bar = launcher.findViewById(R.id.fragment_bottombar_panel);
        assertEquals(6, bar.getChildCount());
        ViewAnimator pages = launcher.findViewById(R.id.mainViewFlipper);

        bar.getChildAt(1).performClick(); // Search
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pages.getDisplayedChild());
        assertFalse(launcher.isLauncherFragmentShown());

        launcher.findViewById(R.id.bottom_bar_tab_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pages.getDisplayedChild());
        assertTrue(launcher.isLauncherFragmentShown());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.launcherExtra).getVisibility());
    }
}
