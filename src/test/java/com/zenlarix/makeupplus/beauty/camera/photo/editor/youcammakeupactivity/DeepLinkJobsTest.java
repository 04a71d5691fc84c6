/*
 * Checks how app links are routed: open resolves a link through the package manager and builds the
 * activity the manifest picks, and next reads and removes the intent that activity started. Tests
 * then assert the target and its extras, the dialog shown when nothing is started, and that a
 * repeated link is handled once.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.AdSupportedDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobsTest {

    /** Opens the link the way the system does: the manifest's VIEW filter picks the activity. */
    private static Activity open(String url) throws Exception {
        Intent intent = AppHost.intentFor(url, "");
        // Resolution uses the manifest's intent filters, so a link the filters send elsewhere
        // fails here before any activity is built.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(DeepLinkActivity.class.getName(), info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();
        // Idling the main looper lets work posted during setup, such as starting the next activity
        // or showing a dialog, run before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent next(Activity activity) {
        // The shadow hands back the oldest started intent not yet taken and removes it, or null
        // when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherLinkOpensTheLauncher() throws Exception {
        Activity activity = AppHost.start(AppHost.intentFor("ymk://launcher", ""));
        assertEquals(LauncherActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.launcherMakeupCamBtn));
    }

    @Test
    public void makeupCamLinkOpensTheCameraWithTheLinkParameters() throws Exception {
        // The link's query parameters must arrive on the camera intent as extras of the same
        // names.
        Intent started = next(open("ymk://action_makeupcam/lipstick?PaletteGuid=p1&PatternGuid=t1"));
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("p1", started.getStringExtra("PaletteGuid"));
        assertEquals("t1", started.getStringExtra("PatternGuid"));
    }

    @Test
    public void trySkuLinkAsksPhotoOrCameraAndCameraChoiceOpensTheCamera() throws Exception {
        Intent chooser = next(open("ymk://action/trysku?SkuGuid=s1"));
        assertEquals(ActionSelectActivity.class.getName(), chooser.getComponent().getClassName());
        Activity select = Robolectric.buildActivity(ActionSelectActivity.class, chooser).setup().get();
        // performClick returns true only when a click listener ran, so this also proves the photo
        // row is wired.
        assertTrue(select.findViewById(R.id.itemTakePhoto).performClick());
        Intent camera = next(select);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("s1", camera.getStringExtra("SkuGuid"));
        // Picking the camera also finishes the selection screen.
        assertTrue(select.isFinishing());
    }

    @Test
    public void unknownLinkShowsTheUnsupportedMessage() throws Exception {
        Activity activity = open("ymk://no_such_host/x");
        // An unknown host starts nothing; the only result is the alert with the unsupported-link
        // text.
        assertNull(next(activity));
        assertEquals(activity.getString(R.string.Message_Dialog_unsupported_deeplink),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void linkForANewerAppOffersTheUpdate() throws Exception {
        Activity activity = open("ymk://action_makeupcam/look?requiredAppVer=99.0.0");
        assertNull(next(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AdSupportedDialog);
        assertTrue(dialog.isShowing());
        // It asks for the update, in its own words.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.newer_version_prompt), ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void sameLinkTwiceInARowIsHandledOnce() throws Exception {
        // The first open of the link must start an activity; opening the identical link right
        // after starts nothing and finishes the new DeepLinkActivity, so the earlier link is
        // remembered across activity instances.
        assertNotNull(next(open("ymk://action_makeupcam/look?LookGuid=twice")));
        Activity second = open("ymk://action_makeupcam/look?LookGuid=twice");
        assertNull(next(second));
        assertTrue(second.isFinishing());
    }
}
