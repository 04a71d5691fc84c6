/*
 * Builds the opening tutorial activity, either directly with Robolectric or through AppHost, and
 * checks its pager, its page dots, the sign-in panel and each way of skipping to LauncherActivity.
 * After every click or start the main looper is idled, so posted work such as dialog handling and
 * activity starts runs before the asserts read the started intent. The signed-in test stores a
 * token in AccountManager before building the activity and clears it after the skip. The first-run
 * test then starts the app again from a launcher-icon intent.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpeningTutorialJobsTest {

    @Test
    public void tutorialShowsThreePagesAndSignInChoicesAndSkipGoesHome() throws Exception {
        Activity tutorial = Robolectric.buildActivity(OpeningTutorialActivity.class,
                AppHost.intentFor("OpeningTutorialActivity", "")).setup().get();
        // Idling lets the pager's and indicator's posted setup run, so the counts below read
        // populated views.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, ((ViewPager) tutorial.findViewById(R.id.tutorialPager)).getAdapter().getCount());
        // Three indicator children match the three adapter pages, one dot per page.
        assertEquals(3, ((ViewGroup) tutorial.findViewById(R.id.bc_view_indicator)).getChildCount());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.bc_have_an_account).getVisibility());
        // The pages (their titles) sit above the page dots and the sign-in panel, not under them.
        int[] pages = new int[2];
        int[] dots = new int[2];
        tutorial.findViewById(R.id.tutorialPager).getLocationInWindow(pages);
        tutorial.findViewById(R.id.bc_view_indicator).getLocationInWindow(dots);
        // pages[1] is the window y of the pager's top, so top plus height is its bottom edge,
        // which must not pass the top of the dots; for example, a pager at y=100 with height 500
        // needs the dots at y>=600.
        assertTrue(pages[1] + tutorial.findViewById(R.id.tutorialPager).getHeight() <= dots[1]);

        // Signed out: skipping asks first, then goes home.
        tutorial.findViewById(R.id.tutorialSkipBtn).performClick();
        Object dialog = ShadowDialog.getLatestDialog();
        // String.valueOf(dialog) is the failure message, so a failure shows which dialog appeared,
        // or "null".
        assertTrue(String.valueOf(dialog), dialog instanceof AlertDialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent home = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        // After starting the launcher the tutorial finishes itself and does not stay behind it.
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void signedInSkipFromThePageGoesHome() throws Exception {
        // The token is saved before the activity is built, so its setup already sees a signed-in
        // account.
        AccountManager.saveUserInfo("token", null, false);
        OpeningTutorialActivity tutorial = Robolectric.buildActivity(OpeningTutorialActivity.class,
                AppHost.intentFor("OpeningTutorialActivity", "")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The skip comes through the page's js event "action_skip", not the button, and no
        // confirmation dialog is clicked before the launcher intent is read.
        tutorial.handleJsEvent(null, "action_skip", null);
        shadowOf(Looper.getMainLooper()).idle();
        // The account is cleared before the asserts, so a failing assert cannot stop the sign-out
        // from running.
        AccountManager.saveUserInfo(null, null, false);
        Intent home = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void freshInstallShowsTheTutorialFirstAndTheNextStartGoesStraightToTheLauncher() throws Exception {
        // A "firstrun" start must land on the tutorial itself.
        Activity tutorial = AppHost.start(AppHost.intentFor("firstrun", ""));
        assertEquals(OpeningTutorialActivity.class, tutorial.getClass());
        tutorial.findViewById(R.id.tutorialSkipBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent fired after confirming the skip is started too, which proves it resolves to
        // LauncherActivity.
        assertEquals(LauncherActivity.class, AppHost.start(shadowOf(tutorial).getNextStartedActivity()).getClass());

        // The launcher icon again, as Android starts the app.
        Intent launcherIcon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(tutorial.getPackageName());
        // The main/launcher intent, scoped to this package, must now land straight on
        // LauncherActivity and not on the tutorial.
        assertEquals(LauncherActivity.class, AppHost.start(launcherIcon).getClass());
    }
}
