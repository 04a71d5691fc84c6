/*
 * Exercises the launcher screen started through AppHost.start: its tiles, bottom bar, rate-us
 * offer, back handling, restart notice and the downloads it begins at start. After a click, a test
 * reads the next started intent from the launcher's shadow rather than running the next screen,
 * and builds that screen only when the chain goes on, as with the brand wall's deep link. Work
 * posted to the main thread is flushed by idling the main looper, and work on other threads is
 * awaited by polling with short sleeps, bounded at 100 × 50 ms. One test swaps DeviceUtils' memory
 * figure through a Robolectric shadow to get the low-memory layout.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.SkinCareActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LauncherUtility;
import com.pf.common.android.DeviceUtils;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.perfectcorp.model.network.account.UserInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.pf.common.restart.RestartService;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.RateUsDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

    @Test
    public void looksTileOpensTheLooksPage() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherExtra).performClick();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MoreMakeupActivity.class.getName(), next.getComponent().getClassName());
        // The launcher has to finish as it hands over to the looks page, rather than stay beneath
        // it.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void rateUsOfferedAfterCameraOpensTheStorePage() throws Exception {
        // The launcher intent that the camera builds when a rating is due.
        Intent intent = AppHost.intentFor("LauncherActivity", "");
        // The DISPLAY_RATE_US extra is what has the launcher open the RateUsDialog on start;
        // without it, getLatestDialog below would find no rate-us dialog.
        intent.putExtra("DISPLAY_RATE_US", true);
        Activity launcher = AppHost.start(intent);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateUsDialog && dialog.isShowing());
        // The dialog's layout root is the first child of android.R.id.content, and the rating
        // button is that root's second child; changing the order of children in the dialog layout
        // breaks this lookup.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        Button rate = (Button) content.getChildAt(1);
        assertEquals(launcher.getString(R.string.your_rating), rate.getText().toString());
        rate.performClick();

        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent carries the app's own package name as its id query parameter, the form
        // a store listing link takes.
        assertEquals(launcher.getPackageName(), store.getData().getQueryParameter("id"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backWithoutALoadedLeaveAdClosesTheLauncher() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.onBackPressed();
        // Idling lets any back handling that is posted rather than run at once finish before
        // isFinishing is checked.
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
        // The bar must hold exactly six children, because the clicks below address them by index
        // and index 1 is taken to be the Search tab.
        assertEquals(6, bar.getChildCount());
        ViewAnimator pages = launcher.findViewById(R.id.mainViewFlipper);

        bar.getChildAt(1).performClick(); // Search
        shadowOf(Looper.getMainLooper()).idle();
        // Search moves the flipper to page 1, away from the launcher fragment's page.
        assertEquals(1, pages.getDisplayedChild());
        assertFalse(launcher.isLauncherFragmentShown());

        launcher.findViewById(R.id.bottom_bar_tab_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add tab returns the flipper to page 3, where the launcher fragment is shown again.
        assertEquals(3, pages.getDisplayedChild());
        assertTrue(launcher.isLauncherFragmentShown());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.launcherExtra).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the words take their real width
    public void promoteTilesReadWhatTheyOpen() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        ViewGroup skinCare = launcher.findViewById(R.id.launcherPromoteTile1);
        ViewGroup brandWall = launcher.findViewById(R.id.launcherPromoteTile2);

        assertEquals("Skin care", ((TextView) skinCare.getChildAt(0)).getText().toString());
        assertEquals("Brand wall", ((TextView) brandWall.getChildAt(0)).getText().toString());
        // The tiles' words don't run together: at least a space's width lies between one and the next.
        ViewGroup tiles = launcher.findViewById(R.id.launcherTilesRegion);
        // Starting at negative infinity lets the first visible word pass the gap check wherever it
        // sits.
        float end = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            // A tile that is hidden, not yet laid out (zero width) or not headed by a TextView is
            // skipped and leaves end unchanged.
            if (tile.isShown() && tile.getWidth() > 0 && ((ViewGroup) tile).getChildAt(0) instanceof TextView) {
                TextView word = (TextView) ((ViewGroup) tile).getChildAt(0);
                // start is where the word's text begins within the tiles region: the tile's
                // offset, plus the TextView's offset in the tile, plus its left padding; for
                // example 100 + 8 + 4 = 112.
                float start = tile.getLeft() + word.getLeft() + word.getTotalPaddingLeft();
                // For example, if the previous word ended at 90 and this one starts at 112, the
                // gap of 22 px must be at least the width of a space measured with this word's
                // paint.
                assertTrue(word.getText() + " touches the word before it", start - end >= word.getPaint().measureText(" "));
                // Only the first line's width is counted, so a word that wraps is measured by its
                // first line.
                end = start + word.getLayout().getLineWidth(0);
            }
        }
        skinCare.performClick();
        assertEquals(SkinCareActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /** A device of 512 MB, below the low-memory bound of the launcher's bottom bar (800 MB). */
    @Implements(DeviceUtils.class)
    public static class LowMemoryDevice {
        /**
         * Robolectric calls this in place of DeviceUtils.getTotalMemory when the test's Config
         * lists this shadow; instrumentedPackages names com.pf.common.android so that DeviceUtils
         * can be replaced.
         */
        @Implementation
        protected static Integer getTotalMemory() {
            // 512 × 1024 = 524,288, which the class comment's 512 MB reads as kilobytes.
            return 512 * 1024;
        }
    }

    @Test
    @Config(shadows = LowMemoryDevice.class, instrumentedPackages = "com.pf.common.android")
    public void lowMemoryLauncherShowsNeitherTheBottomBarNorItsShadow() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));

        // The camera button stays visible, which shows the launcher still lays out; only the bar
        // and its shadow are left out.
        assertTrue(launcher.findViewById(R.id.launcherMakeupCamBtn).isShown());
        assertFalse(launcher.findViewById(R.id.fragment_bottombar_panel).isShown());
        assertFalse(launcher.findViewById(R.id.fragment_bottombar_shadow).isShown());
    }

    @Test
    public void brandWallTileOpensTheBrandWallWithItsPage() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherBrandWallBtn).performClick();
        Intent link = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), link.getComponent().getClassName());

        // DeepLinkActivity is built by hand from the captured intent, because started activities
        // don't run; its own next intent then shows where the link leads.
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent wall = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(BrandWallActivity.class.getName(), wall.getComponent().getClassName());
        // The page comes from LauncherUtility and reaches the brand wall unchanged as the
        // RedirectUrl extra.
        assertEquals(LauncherUtility.getBrandWallPage(), wall.getStringExtra("RedirectUrl"));
    }

    @Test
    public void cameraTileDismissesTheTryMoreHintAndOpensTheCamera() throws Exception {
        Activity launcher = AppHost.startWithCamera();
        // The hint has to be visible before the tap, so its change to INVISIBLE below can only
        // come from the tap.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.tryMoreCamBtn).getVisibility());

        launcher.findViewById(R.id.launcherMakeupCamBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, launcher.findViewById(R.id.tryMoreCamBtn).getVisibility());
        // The hint's dismissal is stored in preferences, not only in the view's visibility.
        assertTrue(PreferenceHelper.isTryMoreCamSeen());

        // The camera's flow also asks for the location of its photos: the user allows it and is back.
        Intent ask = shadowOf(launcher).getNextStartedActivity();
        // Robolectric records the permission request as a started intent that carries the
        // requested names; the first of them must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming the launcher after the grant is what a closing permission dialog
        // would cause; the launcher sees the new permission on resume and only then goes on to the
        // camera.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(launcher);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(launcher);
        shadowOf(Looper.getMainLooper()).idle();

        // Saved photos are tagged with the location from now on, and the camera opens.
        assertTrue(QuickLaunchPreferenceHelper.isSaveLocationEnabled());
        assertEquals(CameraActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void restartShowsItsNoticeOnTheLauncher() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        QuickLaunchPreferenceHelper.setTutorialShown(true);
        RestartService.restart(app, R.string.memory_low_cannot_apply);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // RestartService.restart schedules an alarm whose pending intent relaunches the app; the
        // test takes the saved intent out of that pending intent and starts it instead of waiting
        // for the alarm.
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();

        Activity launcher = AppHost.start(relaunch);
        assertEquals(LauncherActivity.class, launcher.getClass());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(app.getString(R.string.memory_low_cannot_apply),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
    }

    /** A signed-in start fetches the acne camera's turn-head animation: its frames land in the acne animation folder. */
    @Test
    public void signedInStartDownloadsTheAcneCameraAnimation() throws Exception {
        // Saving a token makes the start count as signed in; the UserInfo is left empty.
        AccountManager.saveUserInfo("token", new UserInfo(), false);
        AppHost.start(AppHost.intentFor("", ""));
        File left = new File(DownloadFolderHelper.getAcneAnimationFolder(), "popup/left");
        // Polls for up to 100 × 50 ms = 5 s and stops once popup/left holds two or more entries;
        // list() returns null while the folder doesn't exist yet.
        for (int i = 0; i < 100 && (left.list() == null || left.list().length < 2); i++) {
            Thread.sleep(50);
        }
        assertEquals(2, left.list().length);
        assertEquals(2, new File(DownloadFolderHelper.getAcneAnimationFolder(), "popup/right").list().length);
        // The frames landing is not enough: no LauncherFragment log line may mention an error
        // either.
        assertTrue(ShadowLog.getLogsForTag("LauncherFragment").stream().noneMatch(log -> log.msg.contains("error")));
    }

    /** A start with no customer logos cached reads no cache, rather than an empty one without its customer list. */
    @Test
    public void startWithoutCachedCustomersLogsNoMissingCustomerList() throws Exception {
        AppHost.start(AppHost.intentFor("", ""));
        // The supplier rereads the log on each call, so the loop sees lines added while it sleeps.
        java.util.function.BooleanSupplier read = () -> ShadowLog.getLogsForTag("ProductItemInfoUnit").stream()
                .anyMatch(log -> log.msg.equals("downloadCustomerLogos json object null"));
        for (int i = 0; i < 100 && !read.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(read.getAsBoolean());
        // An empty log under GetCustomerInfoByAppResponse means no cached response was parsed at
        // all.
        assertTrue(ShadowLog.getLogsForTag("GetCustomerInfoByAppResponse").isEmpty());
    }
}
